/*
 * Runs a 128x116 MIDP game. A thread calls run, which repaints about every 100 ms, and each paint
 * goes through renderScene, which picks a routine from currentScene: title menus, loading steps,
 * stage play, inventory, scripted dialog, prompts or credits. Nearly all state is static and
 * shared, including scene and menu cursors, the camera, key bit masks, the text lines built by
 * wrapText, and the Actor and ResourceStore statics that hold the player, items and story flags.
 * Key events set bits in keysDown; each frame starts by turning them into one-frame presses and
 * ends by dropping keys released in between. Stages load across many frames keyed on sceneFrame,
 * and progress is kept in a single record written by saveRecord and read back by loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas supplies paint and key callbacks; Runnable lets a separate thread drive the frame loop in
 * run. The static instance field points at the one canvas the constructor builds.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static String productCode = "52940200705205";
    public static MIDlet midlet;
    public static GameCanvas instance;
    /**
     * licenseCode and licenseIndex are passed only to LicenseCheck.verify in the code here; the
     * constructor replaces this starting value before any check runs.
     */
    public static String licenseCode = "60300";
    public static String VERSION = "2";
    public static int licenseIndex = 6;
    /**
     * Cleared only by stopRunning; run then leaves its loop, makes the optional platform request
     * and destroys the app.
     */
    private static boolean running = true;
    /**
     * Counts completed frames in run; whenever its low four bits are zero (every 16th frame) a new
     * fps sample is taken.
     */
    public static long frameCount = 0L;
    /**
     * Time the current frame's repaint was requested; frameTime is measured from it after
     * serviceRepaints returns.
     */
    private static long frameStart = 0L;
    /**
     * Time of the previous fps sample; zero means no sample yet, so the first sample only records
     * the time.
     */
    private static long lastFpsSample = 0L;
    public static int fps = 0;
    public static long frameTime = 0L;
    /**
     * Milliseconds between computing the frame deadline and returning from repaint, since frameEnd
     * already includes the 100 ms budget.
     */
    public static int frameDelay = 0;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only yields and neither paints
     * nor counts frames.
     */
    private static boolean paused = false;
    /**
     * Scene id read by renderScene. Starting at 7 runs the splash, which leads to the sound prompt
     * (6), then title loading (2) and the title menus (1); 3 is stage play, 0 stage loading, 8
     * scripted dialog and 9 the inventory.
     */
    public static int currentScene = 7;
    /**
     * Written by setScene with the scene being left, so prompts and menus can return to where they
     * came from.
     */
    public static int previousScene = 3;
    /**
     * Set when the pause menu opens over play; setScene(3) clears it.
     */
    public static boolean inGameMenu = false;
    /**
     * Frames spent in the current scene: setScene zeroes it, renderScene adds one after each
     * frame, and loading and cutscene code write it directly to jump ahead.
     */
    public static int sceneFrame = 0;
    public static long deathTime = -1L;
    public static Graphics graphics;
    /**
     * Point the camera moves toward; updateCamera derives it from the player, or script command 5
     * sets it for a pan.
     */
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    /**
     * Top-left world position of the visible area, subtracted from world coordinates when actors
     * are drawn.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Derived from cameraX each time updateCamera runs: a quarter for the near factor and an
     * eighth for the far one.
     */
    public static int nearParallaxX = 0;
    public static int nearParallaxY = 0;
    public static int farParallaxFactor = 0;
    public static int farParallaxY = 0;
    /**
     * Pixels the camera moves per frame on each axis toward its target.
     */
    public static int cameraSpeed = 16;
    /**
     * When set, the next updateCamera jumps straight to the target and then clears this flag.
     */
    public static boolean snapCamera = true;
    public static int cameraBaseX = 0;
    public static int cameraBaseY = 0;
    public static Font font;
    /**
     * Sub-state shared by several scenes. In the inventory, -1 is the list, 0 the action menu and
     * 1 the text panel; in scenes 0 and 13, -1 means the wipe is still running.
     */
    public static int menuAction = -1;
    /**
     * Horizontal and vertical map limits, computed by loadStage from the tile counts and sizes.
     */
    public static int mapMinX;
    public static int mapMaxX;
    public static int mapLimitX;
    public static int mapMaxY;
    public static long startTime = 0L;
    public static long pauseTime = 0L;
    public static long elapsedTime = 0L;
    public static long lastUpdateTime = 0L;
    public static long lastInputTime = 0L;
    public static long idleTime = 0L;
    public static boolean timerRunning = false;
    public static long timerStart = 0L;
    public static long timerEnd = 0L;
    public static long timerPause = 0L;
    public static long timerTotal = 0L;
    public static boolean timerPaused = false;
    public static int menuTop = 0;
    /**
     * Selected row of whichever menu is on screen; setScene, enterSubmenu and setInventoryMode all
     * reset it to 0.
     */
    public static int menuCursor = 0;
    /**
     * enterSubmenu resets this to 92 each time a title sub-state starts.
     */
    private static int menuAnimTimer = 92;
    public static Image backgroundImage;
    public static Image menuArrowImage;
    public static Image helpArrowImage;
    public static Image confirmImage;
    /**
     * Sub-state of the title scene: 0 main menu, 1 pause menu, 2 exit confirmation, 4 help pages,
     * 5 about page.
     */
    public static int submenuState = 0;
    /**
     * The empty second entry is never drawn; the pause menu shows a musicItems label in that row
     * instead, chosen by soundEnabled.
     */
    public static String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "", "\u8bfb\u53d6\u8bb0\u5f55",
            "\u9000\u51fa\u6e38\u620f"};
    public static String[] musicItems = {"\u5173\u95ed\u97f3\u4e50", "\u5f00\u542f\u97f3\u4e50"};
    public static int[] menuFlags = {1, 1};
    /**
     * Refreshed from the record store by enterSubmenu(0).
     */
    public static boolean saveExists = true;
    /**
     * Counts down once per frame in the difficulty screen and wraps back to 128 below zero.
     */
    private static int selectTimer = 128;
    private static int titleTimer = 0;
    /**
     * Indexes in textLines of the "$" markers in the help text, in the order found; the position
     * in this array picks which HUD bar is drawn for that line.
     */
    public static final int[] helpIconLines = new int[3];
    public static final String[] titleMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    public static final String[] difficultyItems = {"\u7b80\u5355", "\u56f0\u96be"};
    public static int pageIndex = 0;
    public static int pageCount = 0;
    /**
     * Characters revealed so far by the typewriter text in dialogs, cutscenes and credits, counted
     * across every line on the page.
     */
    public static int typedChars = 0;
    /**
     * Inventory screen: 0 tab menu, 1 attributes, 2 equipment slots, 3 item grid.
     */
    public static int inventoryMode = 0;
    public static String[] inventoryTabs = {"\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1"};
    public static String[] equipSlotNames = {"\u5934\u76d4\uff1a", "\u8863\u670d\uff1a", "\u62a4\u817f\uff1a",
            "\u624b\u5957\uff1a", "\u9774\u5b50\uff1a", "\u6b66\u5668\uff1a"};
    public static String[] equipActions = {"\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88"};
    /**
     * Replaced in the item grid by materialActions, consumableActions or gearActions to suit the
     * chosen item; its length then decides how menu rows map to actions.
     */
    public static String[] itemActions = {"\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88"};
    public static String[] materialActions = {"\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88"};
    public static String[] consumableActions = {"\u67e5\u770b", "\u4f7f\u7528", "\u4e22\u5f03", "\u53d6\u6d88"};
    public static String[] gearActions = {"\u67e5\u770b", "\u4f7f\u7528", "\u4e22\u5f03", "\u5206\u89e3", "\u53d6\u6d88"};
    public static String[] equipItemActions = {"\u67e5\u770b", "\u88c5\u5907", "\u53d6\u6d88"};
    /**
     * Equipment slot (0 to 4) that the action menu and view panel act on.
     */
    public static int selectedSlot = 0;
    /**
     * First visible row of the attribute list or equipment slots; each of those lists shows 3 rows
     * at a time.
     */
    public static int listScroll = 0;
    /**
     * Index of the chosen item in the grid; moveInventoryCursor keeps it in 0..count-1.
     */
    public static int inventoryCursor;
    public static Image uiImage;
    /**
     * Script dialog state: 0 runs the next script step, 1 moves an actor, 2 pans the camera, 4
     * shows text, 5 fades, 6 waits and 7 asks yes or no.
     */
    public static int dialogState = 0;
    /**
     * Set by script command 5 and cleared by updateCamera once the camera reaches its target,
     * which ends dialog state 2.
     */
    public static boolean cameraMoving = false;
    /**
     * From script command 4: whether the camera keeps tracking the player while an actor moves in
     * dialog state 1.
     */
    public static boolean followCamera = true;
    /**
     * Chooses whether dialog states draw the stage behind them or a black screen; the chapter
     * intro clears it.
     */
    public static boolean dialogOverWorld = false;
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Opacity of the black overlay, 0 to 255, moved by fadeStep each frame until it reaches either
     * end.
     */
    public static int fadeAlpha = 0;
    public static int fadeStep = 0;
    /**
     * Frames left in dialog state 6, taken from script command 1.
     */
    public static int waitTimer = 0;
    /**
     * Portrait shown with script text: 0 draws Actor.slots[0] at the left edge, 1 to 4 draw that
     * slot at the right edge.
     */
    public static int speakerIndex;
    public static String scriptText;
    /**
     * Index in ResourceStore.flags that the confirm dialog writes: 0 for confirm, 1 for back.
     */
    public static short confirmFlagIndex;
    public static String[] yesNoItems = {"\u662f", "\u5426"};
    public char[] separators = {':'};
    public static int dialogResult = 0;
    /**
     * Three unlock flags, cleared on a new game and kept in the save record.
     */
    public static boolean[] unlockedFlags = {false, false, false};
    public static final int[][] iconOffsets = {{33, 33}, {59, 31}, {100, 6}};
    /**
     * Set once every character on the page is shown, either by the typewriter or by a skip key
     * press.
     */
    public static boolean textComplete = false;
    /**
     * Frames left for the popup message; showMessage sets it to 30.
     */
    public static byte messageTimer = 0;
    public static String messageText;
    /**
     * While above zero, the subtitle is held back; it counts down once per renderMessages call.
     */
    public static int statusDelay = 0;
    /**
     * Frames left for the subtitle; showSubtitle sets 50000, so it stays until resetHud clears it.
     */
    public static int subtitleTimer = 0;
    public static String subtitleText;
    /**
     * Popup colour: 1 red, 2 green, anything else white.
     */
    public static int messageColor = 0;
    /**
     * First shown line of the current text; help pages step by 4, dialog text by 2, and the panel
     * by its line count.
     */
    public static int helpScroll = 0;
    /**
     * Factor applied to experience given by script command 15.
     */
    public static byte expMultiplier = 1;
    /**
     * Set by script command 24 with argument 100 instead of storing that value as storyProgress.
     */
    public static boolean storyComplete = false;
    /**
     * Chooses renderSaveChoice over renderSavePrompt in scene 11.
     */
    public static boolean paidSave = false;
    /**
     * Credits phase: 0 types the credit pages, 1 shows the closing line.
     */
    public static int creditsPhase = 0;
    /**
     * Bit mask of keys held; bits come from mapKeyCode, e.g. 1 for keypad 2, 16 for keypad 8, 64
     * for keypad 4, 4 for keypad 6 and 256 for keypad 5.
     */
    private static int keysDown = 0;
    /**
     * Keys that went down since the last frame; valid for the whole of one renderScene call.
     */
    private static int keysPressedNow = 0;
    private static int keysPrevious = 0;
    /**
     * Keys released before any frame saw them held; they are kept in keysDown for one frame so a
     * fast tap still counts as a press.
     */
    private static int keysReleasedNow = 0;
    /**
     * Indexed by bitIndex of a key bit; 14 entries cover bits up to 8192. They record when each
     * direction key was pressed so consumeKeyTap can detect two quick presses.
     */
    public static int[] keyPressFrame = new int[14];
    public static boolean[] keyTapPending = new boolean[14];
    public static int[] keyTapInterval = new int[14];
    /**
     * True makes key bit 8192 confirm and 4096 go back; false swaps them. The confirm icons follow
     * the same choice.
     */
    public static boolean swapSoftKeys = true;
    /**
     * Current stage, 0 to 10; stageIndex / 3 picks the chapter, the music track and the background
     * rows.
     */
    public static int stageIndex = 0;
    /**
     * textTable index of the tip drawn on the loading bar; setScene picks a new one from 46 to 69.
     */
    public static int loadingTipIndex = 46;
    /**
     * Kept open across several loadStep frames so one file can be read over many frames.
     */
    public static DataInputStream resourceStream;
    /**
     * Read from the stage data; bit i set means animation i is loaded, clear means its bytes are
     * skipped.
     */
    private static long animationMask = 0L;
    /**
     * All strings read from "/z" by loadStrings; help, tips, cutscene and credit pages are indexes
     * into it.
     */
    public static String[] textTable;
    public static Image smallDigitsImage;
    public static Image largeDigitsImage;
    public static Image numberImage;
    public static Image comboImage;
    public static Image extraImage;
    public static Image farBackgroundImage;
    public static Image groundImage;
    public static int[] layerOffsets = {0, 0, 0, 0};
    /**
     * Indexed by chapter (stageIndex / 3): the y positions of the far background and the ground
     * strip.
     */
    public static int[] backgroundY = {0, 0, 0, 0};
    public static int[] groundY = {43, 43, 17, 17};
    public static int mapColumns;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * One byte per tile, mapColumns * mapRows bytes, filled by loadStage.
     */
    public static byte[] mapTiles;
    public static int mapType = 0;
    public static int mapFlags = 0;
    private static int[] lastPoint = new int[2];
    /**
     * Set by loading and revive code to request a full redraw.
     */
    public static boolean needsRedraw;
    /**
     * Seeded from the clock at class load; used only through randomRange.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public static Image splashImage;
    public static Image logoImage;
    public static String splashImageName = "yidong.png";
    public static String logoImageName = "logo.png";
    /**
     * Set by the exit screen's confirm; run makes a platform request when its loop ends.
     */
    public static boolean openWapOnExit = false;
    /**
     * True until the first title load finishes, so the string table is read only once.
     */
    private static boolean firstLoad = true;
    /**
     * When set, title loading ends in the chapter intro (scene 17) instead of the title menu.
     */
    private static boolean startAfterLoading = false;
    public static boolean soundEnabled = true;
    /**
     * Track index of the music chosen last, or -1 for none; stopMusic keeps it so playMusic can
     * restart the same track.
     */
    private static int currentMusic = -1;
    private static final String[] musicTypes = {"audio/midi", "audio/midi", "audio/midi"};
    /**
     * One player per track, all built by loadMidi; stopMusic closes and nulls one, and
     * loadMidiTrack rebuilds it when needed.
     */
    private static Player[] midiPlayers;
    /**
     * Lines produced by wrapText; entries can be null and every text view reads this one array.
     */
    public static String[] textLines;
    /**
     * Cells of the 4x4 screen wipe run by updateWipe.
     */
    public static boolean[][] wipeCells = new boolean[4][4];
    /**
     * Cell the wipe marks next, as a row and column in wipeCells.
     */
    public static int wipeRow = 0;
    public static int wipeColumn = 0;
    /**
     * Ring of the spiral: 0 for the outer ring, 1 for the inner ring, 2 once the wipe is done.
     */
    public static int wipeRing = 0;
    /**
     * Steps taken along the current side; counts up on the first two sides and down on the last
     * two.
     */
    public static int wipeOffset = 0;
    /**
     * Length of the current ring's side in cells: 4 for the outer ring, then 2, then 0.
     */
    public static int wipeSide = 4;
    /**
     * Side of the ring being walked: 0 top, 1 right, 2 bottom, 3 left.
     */
    public static int wipeDirection = 0;

    public GameCanvas(MIDlet owner) {
        // The statics must point at this canvas before anything else runs, because every static
        // draw and key helper reads them.
        midlet = owner;
        instance = this;
        licenseCode = "130";
        setFullScreenMode(true);
        // All text metrics, including wrapText widths, come from this one small system font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Music players are built before the game data is loaded; on failure loadMidi leaves the
        // players unset without reporting it.
        loadMidi();
        ResourceStore.load("/r.bin");
    }

    public static void resetGameState() {
        // The inventory is a flat byte array of triples (item id, count, quality); item -1 marks
        // an empty cell.
        for (int i = 0; i < Actor.inventory.length; i += 3) {
            Actor.inventory[i] = -1;
            Actor.inventory[i + 1] = 0;
            Actor.inventory[i + 2] = 0;
        }
        // Equipment is stored as (item, quality) pairs; -1 clears every slot before the starting
        // item is placed.
        for (int i = 0; i < Actor.equipSlots.length; i++) {
            Actor.equipSlots[i] = -1;
        }
        for (int i = 0; i < unlockedFlags.length; i++) {
            unlockedFlags[i] = false;
        }
        // Slot 4 (bytes 8 and 9) gets item 0 with quality 2 as the starting equipment.
        Actor.equipSlots[8] = 0;
        Actor.equipSlots[9] = 2;
        Actor.soundEnabled = true;
        Actor.vibrationEnabled = true;
        Actor.hintsEnabled = true;
        Actor.autoSave = true;
        Actor.showDamage = true;
        Actor.mirrorMode = false;
        Actor.level = 1;
        Actor.exp = 0;
        Actor.storyProgress = 0;
        Actor.bonusDef = 0;
        Actor.bonusAtk = 0;
        Actor.itemCount = 0;
        Actor.currentGroup = 0;
        // recalcStats has to run before hp and stamina are filled, because it sets the maxima they
        // copy.
        Actor.recalcStats();
        Actor.hp = Actor.maxHp;
        Actor.stamina = Actor.maxStamina;
    }

    /**
     * Caps the game at about 10 frames per second: each pass paints once, then yields until 100 ms
     * after it started. A pass that takes longer than 100 ms starts the next frame at once.
     */
    public void run() {
        while (running) {
            // While paused no frames run and frameCount stays the same, so fps sampling resumes
            // cleanly later.
            if (paused) {
                Thread.yield();
                continue;
            }
            long frameEnd = System.currentTimeMillis() + 100L;
            repaint();
            frameStart = System.currentTimeMillis();
            frameDelay = (int) (frameStart + 100L - frameEnd);
            // serviceRepaints blocks until paint has run, so frameTime covers the whole
            // renderScene.
            serviceRepaints();
            frameTime = System.currentTimeMillis() - frameStart;
            // Every 16 frames, fps = 16000 / elapsed ms; for example 16 frames over 1600 ms gives
            // 10.
            if ((frameCount & 0xfL) == 0L) {
                if (lastFpsSample == 0L) {
                    lastFpsSample = frameTime + frameStart;
                }
                int elapsed = (int) (frameTime + frameStart - lastFpsSample);
                // A zero interval, as on the very first sample, leaves fps unchanged and avoids
                // dividing by zero.
                if (elapsed != 0) {
                    fps = 16000 / elapsed;
                }
                lastFpsSample = frameTime + frameStart;
            }
            while (System.currentTimeMillis() < frameEnd) {
                Thread.yield();
            }
            frameCount += 1L;
        }
        try {
            // Only the exit screen's confirm sets this flag, so the request happens just before
            // the app is destroyed.
            if (openWapOnExit) {
                midlet.platformRequest("http://wap.example");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the loop ends, whichever exit path stopped it.
        Game.instance.destroyApp(true);
        Game.instance = null;
    }

    private static void stopRunning() {
        running = false;
    }

    /**
     * The platform calls this when the canvas is hidden. During play it opens the pause menu, so
     * the game is paused when it comes back. keysDown is cleared so no key stays stuck down, and
     * the music stops.
     */
    public void hideNotify() {
        paused = true;
        keysDown = 0;
        if (currentScene == 3) {
            setScene(1);
            enterSubmenu(1);
            inGameMenu = true;
        }
        stopMusic();
    }

    /**
     * Frames resume, but the music started again only when the player leaves the pause menu.
     */
    public void showNotify() {
        paused = false;
    }

    /**
     * Every scene change goes through here, so the cursor, help scroll and menuAction start fresh
     * and sceneFrame restarts at 0. previousScene records the scene being left, and a new loading
     * tip is drawn at random each time.
     */
    public static void setScene(int scene) {
        if (scene == 3) {
            inGameMenu = false;
        }
        menuCursor = 0;
        helpScroll = 0;
        previousScene = currentScene;
        currentScene = scene;
        sceneFrame = 0;
        Actor.phaseTimer = 0;
        menuAction = -1;
        loadingTipIndex = randomRange(46, 69);
    }

    /**
     * Exceptions are printed so a failing frame does not end the paint thread.
     */
    public void paint(Graphics g) {
        try {
            renderScene(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keys are sampled before the scene runs and released keys are cleared after it, so a press is
     * seen during exactly one frame. sceneFrame goes up after every scene except when an exception
     * skips the rest.
     */
    public void renderScene(Graphics g) {
        try {
            graphics = g;
            g.setFont(font);
            updateKeyState();
            switch (currentScene) {
                case 0:
                    // Loading scene: the wipe runs first, unless Actor.tutorialMode is set, in which
                    // case loading starts at once.
                    if (menuAction == -1 && !Actor.tutorialMode) {
                        updateWipe(true);
                        if (wipeRing > 1) {
                            stopMusic();
                            wipeDirection = 0;
                            wipeSide = 4;
                            wipeOffset = 0;
                            wipeRing = 0;
                            menuAction = 0;
                            sceneFrame = 0;
                        }
                        break;
                    }
                    // After the wipe, menuAction is 0 and each frame runs one loading step, keyed
                    // on sceneFrame; loadStep itself jumps sceneFrame past unused step numbers.
                    menuAction = 0;
                    loadStep(stageIndex, sceneFrame);
                    break;
                case 1:
                    renderTitleScreen();
                    break;
                case 2:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 116);
                    // Title loading runs one step per frame, with sceneFrame starting at 0 after
                    // setScene(2).
                    loadTitleStep(sceneFrame);
                    break;
                case 3:
                    // Normal play: the camera and actors update, then the background, actors and
                    // HUD are drawn in that order.
                    updateCamera(true);
                    updateEntities();
                    drawStageBackground();
                    renderActorLayer(true);
                    renderHud();
                    // Key bit 8192 opens the pause menu whatever swapSoftKeys says.
                    if (isKeyPressed(8192)) {
                        setScene(1);
                        enterSubmenu(1);
                        inGameMenu = true;
                    }
                    // Key bit 4096 opens the inventory except while Actor.phase is 4.
                    if (Actor.phase != 4 && isKeyPressed(4096)) {
                        setScene(9);
                        enterSubmenu(0);
                    }
                    break;
                case 6:
                    renderSoundPrompt();
                    break;
                case 7:
                    renderSplash();
                    break;
                case 8:
                    renderDialogState(dialogOverWorld);
                    break;
                case 9:
                    renderInventory();
                    break;
                case 10:
                    renderRestartPrompt();
                    break;
                case 11:
                    // paidSave decides which of the two save dialogs scene 11 shows.
                    if (paidSave) {
                        renderSaveChoice();
                        break;
                    }
                    renderSavePrompt();
                    break;
                case 12:
                    renderDifficultySelect();
                    break;
                case 13:
                    // Credits start with the same closing wipe as loading; menuAction switches to
                    // the credits once it finishes.
                    if (menuAction == -1) {
                        updateWipe(true);
                        drawWindow(0, 4, 128, 108, false, false, false, null);
                        if (wipeRing > 1) {
                            wipeDirection = 0;
                            wipeSide = 4;
                            wipeRing = 0;
                            wipeOffset = 0;
                            menuAction = 0;
                            sceneFrame = 0;
                        }
                        break;
                    }
                    renderCredits();
                    break;
                case 14:
                    updateCamera(true);
                    updateEntities();
                    drawStageBackground();
                    renderActorLayer(true);
                    renderHud();
                    // With false the wipe clears cells instead of filling them, showing the stage
                    // again over 16 frames.
                    updateWipe(false);
                    if (wipeRing > 1) {
                        wipeDirection = 0;
                        wipeSide = 4;
                        wipeOffset = 0;
                        wipeRing = 0;
                        // Stages 0 to 8 play track stageIndex / 3 (stage 5 plays track 1); stages
                        // 9 and 10 play track 2.
                        if (stageIndex < 9) {
                            playMusic(stageIndex / 3);
                        } else {
                            playMusic(2);
                        }
                        setScene(3);
                    }
                    break;
                case 15:
                    renderCutscene();
                    break;
                case 16:
                    renderTutorialPrompt();
                    break;
                case 17:
                    renderChapterIntro();
                    break;
                case 18:
                    renderExitScreen();
                    break;
                case 19:
                    renderRevivePrompt();
                    break;
                default:
                    break;
            }
            sceneFrame++;
            clearReleasedKeys();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs actors from the last index down to the first. While Actor.holding is set, only kinds 0
     * and 3 move and update; the rest stay frozen.
     */
    public void updateEntities() {
        for (int i = Actor.actorCount - 1; i >= 0; i--) {
            Actor actor = Actor.actors[i];
            if (actor.active) {
                if (!Actor.holding) {
                    actor.move();
                    actor.updateState();
                } else if (actor.kind == 0 || actor.kind == 3) {
                    actor.move();
                    actor.updateState();
                }
            }
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch along a side or corner count as
     * overlapping.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }

    /**
     * With follow set, the target is a point 30 px ahead of the player in the facing direction,
     * moved to the screen centre (64, 58). A player at x 500 facing right gives a target x of 530
     * - 64 = 466. The camera then moves toward the target by cameraSpeed per axis and stops on it
     * without overshooting.
     */
    public static void updateCamera(boolean follow) {
        if (follow) {
            Actor player = Actor.player;
            int lookX = player.posX + (player.facingLeft ? -1 : 1) * 30;
            int lookY = player.posY;
            cameraTargetX = lookX - 64;
            cameraTargetY = lookY - 58;
            // The right bound keeps the whole 128 px view inside the map.
            cameraTargetX = clamp(cameraTargetX, mapMinX, mapMaxX - 128 - 1);
            cameraTargetY = clamp(cameraTargetY, mapMaxY, mapMaxY);
        }
        if (cameraX < cameraTargetX) {
            cameraX += cameraSpeed;
            if (cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
        }
        if (cameraX > cameraTargetX) {
            cameraX -= cameraSpeed;
            if (cameraX < cameraTargetX) {
                cameraX = cameraTargetX;
            }
        }
        if (cameraY < cameraTargetY) {
            cameraY += cameraSpeed;
            if (cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
        }
        if (cameraY > cameraTargetY) {
            cameraY -= cameraSpeed;
            if (cameraY < cameraTargetY) {
                cameraY = cameraTargetY;
            }
        }
        // cameraMoving is cleared only here, which is how a script camera pan (dialog state 2)
        // finishes.
        if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
            cameraMoving = false;
        }
        // The snap happens after the stepping, so the camera ends on the target in one frame.
        if (snapCamera) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            snapCamera = false;
        }
        // With cameraX 200 the near factor is 50 and the far factor 25.
        nearParallaxX = cameraX >> 2;
        farParallaxFactor = cameraX >> 3;
        nearParallaxY = cameraY;
        farParallaxY = cameraY;
    }

    /**
     * The upper bound is checked first, so if min is greater than max, values above max still
     * return max.
     */
    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * The revive prompt (scene 19) handles both the paid revive and falling back to a reload.
     */
    public static void openRevivePrompt() {
        setScene(19);
    }

    /**
     * Starting the main title menu also refreshes saveExists from the record store.
     */
    public static void enterSubmenu(int state) {
        submenuState = state;
        menuCursor = 0;
        if (state == 0) {
            saveExists = hasSaveRecord();
        }
        menuAnimTimer = 92;
    }

    /**
     * Key bits 16 or 4 move forward and 1 or 64 move back, and the result wraps around. With count
     * 5, cursor 4 forward gives 5 % 5 = 0, and cursor 0 back gives (-1 + 5) % 5 = 4. A count of 0
     * returns 0 and leaves the cursor as it is.
     */
    private static int moveMenuCursor(int count, boolean vertical, boolean horizontal) {
        if (count == 0) {
            return 0;
        }
        if (isKeyPressed(16) && vertical || isKeyPressed(4) && horizontal) {
            menuCursor++;
        } else if (isKeyPressed(1) && vertical || isKeyPressed(64) && horizontal) {
            menuCursor--;
        }
        menuCursor = (menuCursor + count) % count;
        return menuCursor;
    }

    /**
     * Sprite.TRANS_MIRROR_ROT180 gives a vertical flip.
     */
    public static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform,
            int destX, int destY, int anchor) {
        // Draws with the Graphics stored by renderScene for the current frame, so it is valid only
        // during a paint.
        graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    public static void drawImageRegionAlt(Image image, int srcX, int srcY, int width, int height, int transform,
            int destX, int destY, int anchor) {
        drawImageRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    public static void loadImages() {
        try {
            // Only backgroundImage is checked, so the three images are loaded together and
            // reloaded only after releaseImages has cleared them.
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/beijing.png");
                menuArrowImage = Image.createImage("/caidan1.png");
                // Both arrow images come from the same file.
                helpArrowImage = Image.createImage("/caidan1.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called at the start of stage loading to free the title images; loadImages brings them back
     * on the next title load.
     */
    public static void releaseImages() {
        backgroundImage = null;
        menuArrowImage = null;
        helpArrowImage = null;
    }

    public void renderTitleScreen() {
        switch (submenuState) {
            // Main title menu: one item at a time is shown between two arrows, and any direction
            // key cycles through the five items.
            case 0: {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                moveMenuCursor(5, true, true);
                int selected = menuCursor;
                drawOutlinedText(graphics, titleMenuItems[selected], 64, 98, Graphics.BOTTOM | Graphics.HCENTER);
                int arrowDistance = 53;
                // The left arrow ends at 64 - 53 = 11, so it starts at x 4; the right one starts
                // at x 117.
                drawImageRegion(menuArrowImage, 7, 0, 7, 13, Sprite.TRANS_NONE, 64 - arrowDistance - 7, 96, Graphics.BOTTOM | Graphics.LEFT);
                drawImageRegion(menuArrowImage, 0, 0, 7, 13, Sprite.TRANS_NONE, 64 + arrowDistance, 96, Graphics.BOTTOM | Graphics.LEFT);
                if (isConfirmHit()) {
                    switch (selected) {
                        // Item 0 starts a new game from stage 0 through the difficulty screen
                        // (scene 12).
                        case 0:
                            stageIndex = 0;
                            setScene(12);
                            break;
                        // Item 1 hands off to Actor.tryStartRound.
                        case 1:
                            Actor.tryStartRound();
                            break;
                        // Help and about pages reset sceneFrame so their text is wrapped on the
                        // next frame, when sceneFrame reaches 1.
                        case 2:
                            sceneFrame = 0;
                            helpScroll = 0;
                            enterSubmenu(4);
                            break;
                        case 3:
                            sceneFrame = 0;
                            helpScroll = 0;
                            enterSubmenu(5);
                            break;
                        // Item 4 opens the exit confirmation.
                        case 4:
                            enterSubmenu(2);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Pause menu: the stage is drawn frozen behind a window with four rows placed 23 px
            // apart.
            case 1: {
                renderWorld(false);
                drawWindow(19, -3, 90, 122, false, false, false, null);
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    if (i == menuCursor) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(16777215);
                    }
                    String label;
                    // Row 1 shows the label for the opposite sound state, so it names what
                    // confirming will do.
                    if (i == 1) {
                        label = musicItems[soundEnabled ? 0 : 1];
                    } else {
                        label = pauseMenuItems[i];
                    }
                    graphics.drawString(label, 19 + (90 - font.stringWidth(label)) / 2, -3 + i * 23 + 18, 0);
                }
                moveMenuCursor(4, true, true);
                if (isConfirmHit()) {
                    if (menuCursor == 0) {
                        // Resuming returns to the scene that opened the pause menu and restarts
                        // the remembered track.
                        setScene(previousScene);
                        playMusic(currentMusic);
                    } else if (menuCursor == 1) {
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            playMusic(currentMusic);
                        } else {
                            stopMusic();
                        }
                    } else if (menuCursor == 2) {
                        // Row 2 goes to Actor.tryStartRound, the same call as title item 1.
                        Actor.tryStartRound();
                    } else if (menuCursor == 3) {
                        // Row 3 reloads the title with startAfterLoading cleared, so loading ends
                        // at the title menu.
                        startAfterLoading = false;
                        setScene(2);
                    }
                }
                renderMessages();
                // Back always returns straight to play (scene 3).
                if (isBackPressed()) {
                    setScene(3);
                }
                break;
            }
            // Exit confirmation over a black screen; back returns to the main title menu.
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                drawWindow(0, 4, 128, 108, false, false, false, null);
                String prompt = "\u9000\u51fa\u6e38\u620f\uff1f";
                drawOutlinedText(graphics, prompt, 64, 58, Graphics.TOP | Graphics.HCENTER);
                drawConfirmButtons();
                if (isBackPressed()) {
                    enterSubmenu(0);
                    break;
                }
                if (isConfirmHit()) {
                    // The exit screen (scene 18) draws textLines, so the text has to be wrapped
                    // before switching scenes.
                    wrapText("\u767e\u4e07\u4e0b\u8f7d,\u8d85\u6fc0\u723d\u6e38\u620f\u514d\u8d39\u4f53\u9a8c,\u4e0e\u56db\u5341\u4e07\u73a9\u5bb6\u7545\u73a9\u793a\u4f8b\u5de5\u4f5c\u5ba4\u4f5c\u54c1!",
                            108);
                    setScene(18);
                }
                break;
            }
            // Help pages: the text is wrapped once, on the first frame, and every "$" line is
            // recorded so it can be drawn as a HUD bar instead of text.
            case 4: {
                if (sceneFrame == 1) {
                    wrapText(textTable[45], 98);
                    int found = 0;
                    for (int line = 0; line < textLines.length; line++) {
                        if (textLines[line] != null && textLines[line].equals("$")) {
                            helpIconLines[found] = line;
                            found++;
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                int top = 24;
                graphics.setColor(16777215);
                // The heading is centred by measuring it with the font.
                graphics.drawString("\uff5e\u6e38\u620f\u5e2e\u52a9\uff5e",
                        (128 - font.stringWidth("\uff5e\u6e38\u620f\u5e2e\u52a9\uff5e")) / 2, 8, Graphics.TOP | Graphics.LEFT);
                // "$" lines stand for one of the HUD bars
                lines: for (int line = helpScroll; line < helpScroll + 4 && line <= textLines.length - 1; line++) {
                    if (textLines[line] != null) {
                        if (textLines[line].equals("$")) {
                            int icon = 0;
                            while (true) {
                                if (icon >= helpIconLines.length) {
                                    continue lines;
                                }
                                if (helpIconLines[icon] == line) {
                                    switch (icon) {
                                        case 0:
                                            // The source rectangles match the HP, stamina and
                                            // experience bars in renderHud, so the help shows the
                                            // real bars.
                                            drawImageRegion(uiImage, 56, 35, 50, 4, Sprite.TRANS_NONE, 5, top + (line - helpScroll) * 20, 0);
                                            continue lines;
                                        case 1:
                                            drawImageRegion(uiImage, 60, 41, 40, 2, Sprite.TRANS_NONE, 5, top + (line - helpScroll) * 20, 0);
                                            continue lines;
                                        case 2:
                                            drawImageRegion(uiImage, 55, 50, 42, 3, Sprite.TRANS_NONE, 5, top + (line - helpScroll) * 20, 0);
                                            continue lines;
                                        default:
                                            continue lines;
                                    }
                                }
                                icon++;
                            }
                        }
                        graphics.drawString(textLines[line], 5, top + (line - helpScroll) * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Arrows are shown only when there is a page before or after the current one.
                if (helpScroll > 0) {
                    drawImageRegion(helpArrowImage, 8, 0, 7, 13, Sprite.TRANS_NONE, 55, 96, Graphics.TOP | Graphics.LEFT);
                }
                if (helpScroll < textLines.length - 4) {
                    drawImageRegion(helpArrowImage, 0, 0, 7, 13, Sprite.TRANS_NONE, 65, 96, Graphics.TOP | Graphics.LEFT);
                }
                // Key bits 64 and 4 page by 4 lines. A step that would go below 0 or past the last
                // line is undone: with 10 lines the scroll goes 0, 4, 8, and 12 is rejected.
                if (isKeyPressed(64)) {
                    helpScroll -= 4;
                    if (helpScroll < 0) {
                        helpScroll += 4;
                    }
                }
                if (isKeyPressed(4)) {
                    helpScroll += 4;
                    if (helpScroll > textLines.length - 1) {
                        helpScroll -= 4;
                    }
                }
                // Confirm or back returns to the main title menu.
                if (!isConfirmHit() && !isBackPressed()) {
                    break;
                }
                enterSubmenu(0);
                break;
            }
            // About page: a fixed wrapped text shown in up to four centred lines under a title.
            case 5: {
                if (sceneFrame == 1) {
                    wrapText("\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4", 108);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                int top = 60;
                graphics.setColor(16777215);
                graphics.drawString("\u300a\u65f6\u7a7a-\u95ee\u60c5\u7bc7\u300b",
                        (128 - font.stringWidth("\u300a\u65f6\u7a7a-\u95ee\u60c5\u7bc7\u300b")) / 2, 35, Graphics.TOP | Graphics.LEFT);
                for (int line = helpScroll; line < helpScroll + 4 && line <= textLines.length - 1; line++) {
                    if (textLines[line] != null) {
                        graphics.drawString(textLines[line], 64, top + (line - helpScroll) * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (!isConfirmHit() && !isBackPressed()) {
                    break;
                }
                enterSubmenu(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets the shared menu fields so the new inventory screen starts at its first row with no
     * action menu open.
     */
    public static void setInventoryMode(int mode) {
        inventoryMode = mode;
        menuCursor = 0;
        sceneFrame = 0;
        Actor.phaseTimer = 0;
        helpScroll = 0;
        menuAction = -1;
    }

    public void renderInventory() {
        switch (inventoryMode) {
            // Tab menu over the frozen stage; confirm opens the tab whose mode number is the
            // cursor plus one.
            case 0: {
                renderWorld(false);
                moveMenuCursor(3, true, true);
                drawVerticalMenu(60, 110, inventoryTabs);
                if (isConfirmHit()) {
                    switch (menuCursor) {
                        case 0:
                            setInventoryMode(1);
                            break;
                        case 1:
                            setInventoryMode(2);
                            break;
                        case 2:
                            setInventoryMode(3);
                            break;
                        default:
                            break;
                    }
                }
                // When the inventory was entered from the save prompt (scene 11), back goes to
                // play rather than returning to that prompt.
                if (isBackPressed()) {
                    if (previousScene != 11) {
                        setScene(previousScene);
                        break;
                    }
                    setScene(3);
                }
                break;
            }
            // Attribute list: eight rows (0 to 7), three shown at a time, 22 px apart.
            case 1: {
                renderWorld(false);
                drawWindow(0, 0, 128, 116, true, false, false, "\u5c5e\u6027");
                int top = 32;
                int labelX = 15;
                int valueX = 60;
                graphics.setColor(16777215);
                int visibleRows = 3;
                for (int row = listScroll; row < listScroll + visibleRows; row++) {
                    // Row 0 is visible only when listScroll is 0, so it needs no scroll offset.
                    if (row == 0) {
                        graphics.drawString("\u7b49\u7ea7\uff1a", labelX, top, 0);
                        graphics.drawString("" + Actor.level, valueX, top, 0);
                    }
                    if (row == 1) {
                        graphics.drawString("\u751f\u547d\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.hp + "/" + Actor.maxHp, valueX,
                                top + 22 * (row - listScroll), 0);
                    }
                    if (row == 2) {
                        graphics.drawString("\u9b54\u6cd5\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.stamina + "/" + Actor.maxStamina, valueX,
                                top + 22 * (row - listScroll), 0);
                    }
                    if (row == 3) {
                        graphics.drawString("\u653b\u51fb\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.atkMin + "-" + Actor.atkMax, valueX,
                                top + 22 * (row - listScroll), 0);
                    }
                    if (row == 4) {
                        graphics.drawString("\u9632\u5fa1\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.defense, valueX, top + 22 * (row - listScroll), 0);
                    }
                    if (row == 5) {
                        graphics.drawString("\u9b54\u653b\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.magicAttack, valueX, top + 22 * (row - listScroll), 0);
                    }
                    if (row == 6) {
                        graphics.drawString("\u9b54\u9632\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.magicDefense, valueX, top + 22 * (row - listScroll), 0);
                    }
                    if (row == 7) {
                        graphics.drawString("\u7ecf\u9a8c\uff1a", labelX, top + 22 * (row - listScroll), 0);
                        graphics.drawString("" + Actor.exp + "/" + Actor.expNeeded, valueX,
                                top + 22 * (row - listScroll), 0);
                    }
                }
                // Down or right, pressed or held, scrolls one row per frame; otherwise up or left
                // scrolls back. The result is kept in 0..5.
                if (!isKeyPressed(16) && !isKeyPressed(4) && !isKeyHeld(16) && !isKeyHeld(4)) {
                    if (isKeyPressed(1) || isKeyPressed(64) || isKeyHeld(1) || isKeyHeld(64)) {
                        listScroll--;
                    }
                } else {
                    listScroll++;
                }
                listScroll = clamp(listScroll, 0, 8 - visibleRows);
                if (listScroll != 0) {
                    drawImageRegion(uiImage, 41, 32, 9, 9, Sprite.TRANS_NONE, 52, top + 22 * visibleRows + 6, 0);
                }
                if (listScroll != 8 - visibleRows) {
                    drawImageRegion(uiImage, 41, 32, 9, 9, Sprite.TRANS_MIRROR_ROT180, 67, top + 22 * visibleRows + 6, 0);
                }
                if (!isConfirmHit() && !isBackPressed()) {
                    break;
                }
                setInventoryMode(0);
                listScroll = 0;
                break;
            }
            // Equipment screen: five slots, three shown; the scroll follows the cursor so the
            // selected slot stays visible.
            case 2: {
                renderWorld(false);
                int visibleRows = 3;
                if (menuAction == -1) {
                    drawOutlinedText(graphics, "" + listScroll, 30, 30, 0);
                    if (!isKeyPressed(16) && !isKeyPressed(4) && !isKeyHeld(16) && !isKeyHeld(4)) {
                        if (isKeyPressed(1) || isKeyPressed(64) || isKeyHeld(1) || isKeyHeld(64)) {
                            menuCursor--;
                            menuCursor = clamp(menuCursor, 0, 4);
                            if (menuCursor - listScroll == -1) {
                                listScroll--;
                            }
                            selectedSlot = menuCursor;
                        }
                    } else {
                        menuCursor++;
                        menuCursor = clamp(menuCursor, 0, 4);
                        // Moving from slot 2 to slot 3 with scroll 0 gives 3 - 0 = 3 rows, so the
                        // list scrolls by one.
                        if (menuCursor - listScroll == visibleRows) {
                            listScroll++;
                        }
                        selectedSlot = menuCursor;
                    }
                } else if (menuAction == 0) {
                    moveMenuCursor(equipActions.length, true, true);
                }
                drawWindow(0, 0, 128, 116, true, false, false, "\u88c5\u5907");
                int top = 28;
                int iconX = 14;
                int nameX = 42;
                // The shared itemIcon actor is borrowed to draw each item's icon, and its
                // animation is restored after the loop.
                int savedAnimation = Actor.itemIcon.animState;
                for (int slot = listScroll; slot < listScroll + visibleRows; slot++) {
                    byte item = Actor.equipSlots[2 * slot];
                    byte quality = Actor.equipSlots[2 * slot + 1];
                    if (slot == selectedSlot) {
                        if ((sceneFrame & 1) == 0) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13421772);
                        }
                    } else {
                        graphics.setColor(6708813);
                    }
                    graphics.drawRect(iconX, top + 20 * (slot - listScroll), 18, 18);
                    graphics.drawRect(nameX, top + 20 * (slot - listScroll), 70, 18);
                    graphics.setColor(16777215);
                    if (item < 0) {
                        graphics.drawString("\u65e0", nameX + 35, top + 20 * (slot - listScroll) + 2, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        Actor.itemIcon.setAnimation(item, true);
                        Actor.itemIcon.animation.draw(graphics, iconX + 9, top + 20 * (slot - listScroll) + 18,
                                false, false, Actor.itemIcon.frameValue);
                        // Quality colours: 0 white, 1 green, 2 magenta, 3 orange.
                        if (quality == 0) {
                            graphics.setColor(255, 255, 255);
                        } else if (quality == 1) {
                            graphics.setColor(0, 255, 0);
                        } else if (quality == 2) {
                            graphics.setColor(255, 0, 255);
                        } else if (quality == 3) {
                            graphics.setColor(255, 128, 0);
                        }
                        graphics.drawString(Actor.equipText[item][0], nameX + 35,
                                top + 20 * (slot - listScroll) + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                Actor.itemIcon.setAnimation(savedAnimation, true);
                if (listScroll != 0) {
                    drawImageRegion(uiImage, 41, 32, 9, 9, Sprite.TRANS_NONE, 52, top + 20 * visibleRows + 6, 0);
                }
                if (listScroll != 5 - visibleRows) {
                    drawImageRegion(uiImage, 41, 32, 9, 9, Sprite.TRANS_MIRROR_ROT180, 67, top + 20 * visibleRows + 6, 0);
                }
                // Confirm on a filled slot opens the action menu. The early return keeps the same
                // press from also selecting an action in this frame.
                if (menuAction == -1 && isConfirmHit() && Actor.equipSlots[menuCursor * 2] >= 0) {
                    menuAction = 0;
                    selectedSlot = menuCursor;
                    menuCursor = 0;
                    return;
                }
                if (menuAction == 0) {
                    drawVerticalMenu(40, 80, equipActions);
                    if (isConfirmHit()) {
                        switch (menuCursor) {
                            case 0: {
                                menuAction = 1;
                                // View text is the item's description. For item types 2 and 3 the
                                // line for the item's quality is added in front with '|' between
                                // them, which wrapText turns into a line break.
                                String text = Actor.equipText[Actor.equipSlots[selectedSlot * 2]][1];
                                if (Actor.itemDef[Actor.equipSlots[selectedSlot * 2]][0] == 2
                                        || Actor.itemDef[Actor.equipSlots[selectedSlot * 2]][0] == 3) {
                                    text = Actor.equipText[Actor.equipSlots[selectedSlot * 2]][2
                                            + Actor.equipSlots[selectedSlot * 2 + 1]] + "|" + text;
                                }
                                wrapText(text, 60);
                                break;
                            }
                            case 1: {
                                // Unequipping puts the item back in the bag with its quality,
                                // clears the slot and recalculates the stats.
                                Actor.addItem(Actor.equipSlots[selectedSlot * 2],
                                        Actor.equipSlots[selectedSlot * 2 + 1], 1, true);
                                Actor.equipSlots[selectedSlot * 2] = -1;
                                Actor.equipSlots[selectedSlot * 2 + 1] = 0;
                                Actor.recalcStats();
                                menuAction = -1;
                                menuCursor = selectedSlot;
                                break;
                            }
                            case 2:
                                menuAction = -1;
                                menuCursor = selectedSlot;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (menuAction == 1) {
                    drawPanel(80, 100);
                }
                // Back closes one level at a time: the action menu returns to the slot list, the
                // text panel to the action menu, and the slot list to the tabs.
                if (isBackPressed()) {
                    if (menuAction == 0) {
                        menuAction--;
                        menuCursor = selectedSlot;
                        break;
                    }
                    if (menuAction == 1) {
                        menuAction = 0;
                        menuCursor = 0;
                        break;
                    }
                    setInventoryMode(0);
                    listScroll = 0;
                }
                break;
            }
            // Item grid: 5 columns by 4 rows, 20 cells per page, with the page chosen by the
            // cursor.
            case 3: {
                renderWorld(false);
                int selected = inventoryCursor;
                if (menuAction == -1) {
                    selected = moveInventoryCursor(Actor.itemCount);
                } else if (menuAction == 0) {
                    moveMenuCursor(itemActions.length, true, true);
                }
                drawWindow(0, 0, 128, 116, true, false, false, "\u80cc\u5305");
                int left = 19;
                int top = 28;
                int page = selected / 20;
                int savedAnimation = Actor.itemIcon.animState;
                int highlighted = 0;
                int cell = 0;
                // Each cell uses three bytes, so the page starts at page * 60; with the cursor on
                // item 23 the page is 1, the offset 60 and the highlighted cell 3.
                int offset = page * 20 * 3;
                while (cell < 20) {
                    int column = cell % 5;
                    int row = cell / 5;
                    int cellX = left + column * 18;
                    int cellY = top + row * 18;
                    graphics.setColor(6708813);
                    graphics.drawLine(cellX, cellY, cellX + 18, cellY);
                    graphics.drawLine(cellX + 18, cellY, cellX + 18, cellY + 18);
                    graphics.drawLine(cellX, cellY, cellX, cellY + 18);
                    graphics.drawLine(cellX, cellY + 18, cellX + 18, cellY + 18);
                    if (page * 20 + cell == selected) {
                        highlighted = cell;
                    }
                    byte item = Actor.inventory[offset];
                    byte quality = Actor.inventory[offset + 2];
                    if (item >= 0) {
                        Actor.itemIcon.setAnimation(item, true);
                        Actor.itemIcon.animation.draw(graphics, cellX + 9, cellY + 18, false, false,
                                Actor.itemIcon.frameValue);
                        // Each filled cell shows its count in small digits at its top-left corner.
                        drawNumber(graphics, cellX + 1, cellY + 1, Actor.inventory[offset + 1], 0);
                        if (page * 20 + cell == selected) {
                            if (quality == 0) {
                                graphics.setColor(255, 255, 255);
                            } else if (quality == 1) {
                                graphics.setColor(0, 255, 0);
                            } else if (quality == 2) {
                                graphics.setColor(255, 0, 255);
                            } else if (quality == 3) {
                                graphics.setColor(255, 128, 0);
                            }
                            graphics.drawString(Actor.equipText[item][0], 64, 97, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    cell++;
                    offset += 3;
                }
                int column = highlighted % 5;
                int row = highlighted / 5;
                int cellX = left + column * 18;
                int cellY = top + row * 18;
                // The highlight switches between white and grey on alternate frames so it blinks.
                if ((sceneFrame & 1) == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.drawLine(cellX, cellY, cellX + 18, cellY);
                graphics.drawLine(cellX + 18, cellY, cellX + 18, cellY + 18);
                graphics.drawLine(cellX, cellY, cellX, cellY + 18);
                graphics.drawLine(cellX, cellY + 18, cellX + 18, cellY + 18);
                Actor.itemIcon.setAnimation(savedAnimation, true);
                // The action list depends on the item type: type 1 gets materialActions, types 0
                // and 5 get consumableActions, and types 2 and 3 get gearActions. Any other type
                // keeps the list used last.
                if (Actor.inventory[selected * 3] > -1 && menuAction == -1 && isConfirmHit()) {
                    menuAction = 0;
                    if (Actor.itemDef[Actor.inventory[selected * 3]][0] == 1) {
                        itemActions = materialActions;
                    } else if (Actor.itemDef[Actor.inventory[selected * 3]][0] != 0
                            && Actor.itemDef[Actor.inventory[selected * 3]][0] != 5) {
                        if (Actor.itemDef[Actor.inventory[selected * 3]][0] == 2
                                || Actor.itemDef[Actor.inventory[selected * 3]][0] == 3) {
                            itemActions = gearActions;
                        }
                    } else {
                        itemActions = consumableActions;
                    }
                    return;
                }
                if (menuAction == 0) {
                    drawVerticalMenu(40, 110, itemActions);
                    if (isConfirmHit()) {
                        // map the menu row to an action: 0 view, 1 use, 2 decompose, 3 drop, 4 cancel
                        int action = 0;
                        // With a 4-row list, row 2 becomes action 3 (drop); with a 5-row list, row
                        // 3 becomes action 2 (decompose).
                        switch (itemActions.length) {
                            case 3:
                                switch (menuCursor) {
                                    case 1:
                                        action = 3;
                                        break;
                                    case 2:
                                        action = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (menuCursor) {
                                    case 1:
                                        action = 1;
                                        break;
                                    case 2:
                                        action = 3;
                                        break;
                                    case 3:
                                        action = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                switch (menuCursor) {
                                    case 1:
                                        action = 1;
                                        break;
                                    case 2:
                                        action = 3;
                                        break;
                                    case 3:
                                        action = 2;
                                        break;
                                    case 4:
                                        action = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        switch (action) {
                            case 0: {
                                menuAction = 1;
                                String text = Actor.equipText[Actor.inventory[selected * 3]][1];
                                if (Actor.itemDef[Actor.inventory[selected * 3]][0] == 2
                                        || Actor.itemDef[Actor.inventory[selected * 3]][0] == 3) {
                                    text = Actor.equipText[Actor.inventory[selected * 3]][2
                                            + Actor.inventory[selected * 3 + 2]] + "|" + text;
                                }
                                wrapText(text, 60);
                                break;
                            }
                            case 1: {
                                byte item = Actor.inventory[selected * 3];
                                // useItem with false uses the item; the popup differs by type, and
                                // type 5 closes the menu without one.
                                if (Actor.useItem(selected, false)) {
                                    switch (Actor.itemDef[item][0]) {
                                        case 0:
                                            showMessage("\u4f7f\u7528" + Actor.equipText[item][0]);
                                            menuAction = -1;
                                            break;
                                        case 2:
                                        case 3:
                                            showMessage("\u5df2\u88c5\u5907" + Actor.equipText[item][0]);
                                            menuAction = -1;
                                            break;
                                        case 5:
                                            menuAction = -1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                byte item = Actor.inventory[selected * 3];
                                if (Actor.decomposeItem(selected)) {
                                    switch (Actor.itemDef[item][0]) {
                                        case 2:
                                        case 3:
                                            showMessage("\u5df2\u5206\u89e3" + Actor.equipText[item][0]);
                                            menuAction = -1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                byte item = Actor.inventory[selected * 3];
                                // The same useItem call with true drops the item instead.
                                if (Actor.useItem(selected, true)) {
                                    showMessage("\u4e22\u5f03" + Actor.equipText[item][0]);
                                    menuAction = -1;
                                }
                                break;
                            }
                            case 4:
                                menuAction = -1;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (menuAction == 1) {
                    drawPanel(80, 100);
                } else if (menuAction == 2) {
                }
                // In the action menu or the text panel, back steps down one level; on the grid it
                // returns to the tabs.
                if (isBackPressed()) {
                    if (menuAction != 0 && menuAction != 1) {
                        setInventoryMode(0);
                        break;
                    }
                    menuAction--;
                }
                break;
            }
            default:
                break;
        }
        renderMessages();
    }

    /**
     * Centres a window of the given size on the 128x116 screen and draws the items 22 px apart,
     * centred vertically in it, with the cursor row in green. For width 40, height 110 and 3
     * items, the window's left edge is 44 and the first row is at y 3 + (110 - 66) / 2 = 25.
     */
    private void drawVerticalMenu(int width, int height, String[] items) {
        drawWindow((128 - width) / 2, (116 - height) / 2, width, height, false, false, false, null);
        int centerX = (128 - width) / 2 + width / 2;
        int top = (116 - height) / 2 + (height - items.length * 22) / 2;
        for (int i = 0; i < items.length; i++) {
            if (i == menuCursor) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[i], centerX, top + i * 22, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A centred window that shows four lines of textLines starting at helpScroll.
     */
    private void drawPanel(int width, int height) {
        drawWindow((128 - width) / 2, (116 - height) / 2, width, height, false, false, false, null);
        drawTextList((128 - width) / 2 + 6, (116 - height) / 2 + 9, 4);
    }

    private void drawTextList(int left, int top, int lines) {
        for (int line = helpScroll; line < helpScroll + lines && line <= textLines.length - 1; line++) {
            if (textLines[line] != null) {
                graphics.setColor(16777215);
                graphics.drawString(textLines[line], left, top + 2 + (line - helpScroll) * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Key bit 256 pages forward. Paging past the last line resets the scroll and returns to
        // the action menu with its cursor on row 0.
        if (isKeyPressed(256)) {
            helpScroll += lines;
            if (helpScroll > textLines.length - 1) {
                helpScroll = 0;
                menuAction = 0;
                menuCursor = 0;
            }
        }
    }

    /**
     * Up and down move by a row of 5 and are undone when they would leave the range. Left and
     * right move by one and wrap. With 12 items, down from 9 gives 14, which is undone back to 9;
     * left from 0 gives (-1 + 12) % 12 = 11.
     */
    public static int moveInventoryCursor(int count) {
        if (count == 0) {
            return 0;
        }
        if (isKeyPressed(1)) {
            inventoryCursor -= 5;
            if (inventoryCursor < 0) {
                inventoryCursor += 5;
            }
        } else if (isKeyPressed(16)) {
            inventoryCursor += 5;
            if (inventoryCursor >= count) {
                inventoryCursor -= 5;
            }
        } else if (isKeyPressed(64)) {
            inventoryCursor--;
        } else if (isKeyPressed(4)) {
            inventoryCursor++;
        }
        return inventoryCursor = (inventoryCursor + count) % count;
    }

    /**
     * Three nested fills give a one-pixel outer border, a light inner border and a black body. A
     * title adds a heading and a divider 20 px below it, a footer adds three lines near the
     * bottom, and decorated windows get a top ornament in place of the two bottom corners.
     */
    public static void drawWindow(int x, int y, int width, int height, boolean titled, boolean footer,
            boolean decorated, String title) {
        graphics.setColor(6509633);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777201);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (titled) {
            graphics.setColor(16777215);
            graphics.drawString(title, x + width / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(6708813);
            graphics.drawLine(x + 3, y + 5 + 20, x + width - 4, y + 5 + 20);
            graphics.setColor(0);
            graphics.drawLine(x + 3, y + 6 + 20, x + width - 5, y + 6 + 20);
        }
        if (footer) {
            graphics.setColor(0);
            graphics.drawLine(x + 3, y + height - 5 - 20, x + width - 5, y + height - 5 - 20);
            graphics.setColor(6708813);
            graphics.drawLine(x + 3, y + height - 6 - 20, x + width - 4, y + height - 6 - 20);
            graphics.setColor(12102795);
            graphics.drawLine(x + 3, y + height - 7 - 20, x + width - 3, y + height - 7 - 20);
        }
        if (decorated) {
            drawImageRegion(uiImage, 0, 34, 54, 27, Sprite.TRANS_NONE, x + width / 2 - 27, y - 13, 0);
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_NONE, x, y - 4, 0);
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_MIRROR, x + width - 20, y - 4, 0);
        } else {
            // The same 20x12 corner graphic is mirrored and rotated for each corner.
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_NONE, x, y - 4, 0);
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_MIRROR, x + width - 20, y - 4, 0);
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_MIRROR_ROT180, x, y + height - 9, 0);
            drawImageRegion(uiImage, 83, 3, 20, 12, Sprite.TRANS_ROT180, x + width - 20, y + height - 9, 0);
        }
    }

    /**
     * Runs the scripted sequence one state per frame. When idle (state 0) the scene is redrawn and
     * ResourceStore.runStep is called, and any state it sets through runScript is handled by the
     * switch in the same frame.
     */
    public void renderDialogState(boolean showWorld) {
        if (dialogState == 0) {
            if (showWorld) {
                updateCamera(true);
                renderWorld(false);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
            }
            ResourceStore.runStep();
        }
        renderMessages();
        switch (dialogState) {
            case 1:
                // Dialog state 1 leaves the camera tracking the player or holding still, depending
                // on followCamera.
                updateCamera(followCamera);
                renderWorld(true);
                break;
            case 2:
                // The camera steps toward the target that the script set; the pan ends once
                // updateCamera reports it arrived.
                updateCamera(false);
                renderWorld(true);
                if (!cameraMoving) {
                    dialogState = 0;
                }
                break;
            case 4:
                if (showWorld) {
                    updateCamera(true);
                    renderWorld(false);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                }
                renderTextDialog();
                break;
            case 5:
                if (showWorld) {
                    updateCamera(true);
                    renderWorld(false);
                }
                renderFade();
                break;
            case 6:
                if (showWorld) {
                    renderWorld(false);
                }
                // Counts down once per frame and returns to idle at zero.
                waitTimer--;
                if (waitTimer <= 0) {
                    dialogState = 0;
                }
                break;
            case 7:
                if (dialogOverWorld) {
                    updateCamera(true);
                    renderWorld(false);
                }
                renderConfirmDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Carries out one script command and sets dialogState when the command needs frames to finish.
     * The command number picks the action and args holds its numbers, such as string indexes,
     * actor indexes and positions.
     */
    public static void runScript(int command, short[] args) {
        switch (command) {
            case 1:
                dialogState = 6;
                // Wait: dialog state 6 for args[0] frames.
                waitTimer = args[0];
                break;
            case 2:
                // Text box: string args[0] with the portrait of slot args[1]. wrapText at 88 px
                // fills textLines before the first frame draws it.
                dialogState = 4;
                scriptText = (String) ResourceStore.strings.elementAt(args[0]);
                speakerIndex = args[1];
                textComplete = false;
                typedChars = 0;
                wrapText(scriptText, 88);
                break;
            case 3:
                // Popup message. showMessage resets the colour, so the script colour is set after
                // it; values above 2 become white.
                scriptText = (String) ResourceStore.strings.elementAt(args[0]);
                showMessage(scriptText);
                messageColor = args[1];
                if (messageColor > 2) {
                    messageColor = 0;
                }
                break;
            case 4: {
                // Moves actor args[0] toward (args[1], args[2]) at speed args[3], shifted left by
                // 8 (a speed of 2 becomes 512). Kind 0 faces the target; other kinds use the
                // opposite facingLeft value.
                dialogState = 1;
                Actor.changePhase(2);
                Actor actor = Actor.actors[args[0]];
                actor.active = true;
                actor.stunned = true;
                targetX = args[1];
                targetY = args[2];
                if (actor.kind == 0) {
                    actor.loop = true;
                    actor.setAnimation(0, true);
                    if (targetX < actor.posX) {
                        actor.facingLeft = true;
                    } else {
                        actor.facingLeft = false;
                    }
                } else {
                    actor.setAnimation(0, true);
                    if (targetX < actor.posX) {
                        actor.facingLeft = false;
                    } else {
                        actor.facingLeft = true;
                    }
                }
                if (targetX != actor.posX) {
                    actor.speedX = args[3] << 8;
                }
                followCamera = args[4] == 1;
                break;
            }
            case 5:
                // Camera pan to (args[0], args[1]); args[2] == 1 jumps there at once.
                dialogState = 2;
                cameraMoving = true;
                cameraTargetX = args[0];
                cameraTargetY = args[1];
                snapCamera = args[2] == 1;
                break;
            case 6:
                // Fade to black from 0 in steps of 5, which takes 51 frames to reach 255.
                dialogState = 5;
                fadeAlpha = 0;
                fadeStep = 5;
                break;
            case 7:
                // Fade from black starting at 255 and going down by 5 per frame.
                dialogState = 5;
                fadeAlpha = 255;
                fadeStep = -5;
                break;
            case 8:
                // Loads stage args[0], mirrored when args[1] is positive, starting again from the
                // first group.
                if (args[1] > 0) {
                    Actor.mirrorMode = true;
                } else {
                    Actor.mirrorMode = false;
                }
                stageIndex = args[0];
                Actor.currentGroup = 0;
                setScene(0);
                break;
            case 13:
                // Yes/no question: string args[1] is shown and the answer goes into flag args[0].
                dialogState = 7;
                confirmFlagIndex = args[0];
                scriptText = (String) ResourceStore.strings.elementAt(args[1]);
                wrapText(scriptText, 108);
                break;
            case 14:
                // Adds an item; the arguments are in the same order as the unequip call's addItem
                // (item, quality, count).
                Actor.addItem(args[0], args[1], args[2], true);
                break;
            case 15:
                // Experience goes up by args[0] times expMultiplier before the level check.
                Actor.exp += args[0] * expMultiplier;
                Actor.checkLevelUp();
                break;
            case 17: {
                // Stores the result of Actor.countEnemies(true) in flag args[0], cut to a byte.
                ResourceStore.flags[args[0]] = (byte) Actor.countEnemies(true);
                break;
            }
            case 18:
                Actor.findOrCloneActor(args[0], args[1], args[2], args[3], args[4]);
                break;
            case 19:
                setScene(13);
                break;
            case 20:
                scriptText = (String) ResourceStore.strings.elementAt(args[0]);
                showSubtitle(scriptText);
                break;
            case 21: {
                // Plays animation args[1] once on actor args[0] while the game is in phase 2.
                dialogState = 1;
                Actor.changePhase(2);
                Actor actor = Actor.actors[args[0]];
                actor.active = true;
                actor.stunned = true;
                actor.loop = false;
                actor.setAnimation(args[1], true);
                break;
            }
            case 22:
                // Sets the stage and reloads through title loading with startAfterLoading set,
                // which ends in the chapter intro.
                stageIndex = args[0];
                setScene(2);
                startAfterLoading = true;
                break;
            case 23:
                ResourceStore.flags[args[0]] = Actor.storyProgress;
                break;
            case 24:
                // 100 marks the story as finished instead of being stored as storyProgress.
                if (args[0] != 100) {
                    Actor.storyProgress = (byte) args[0];
                } else {
                    storyComplete = true;
                }
                if (Actor.player != null) {
                    // Saves only once a player exists.
                    saveRecord();
                }
                break;
            case 25:
                // Stores 0 in flag args[0] when LicenseCheck.verify returns true, 1 otherwise.
                if (LicenseCheck.verify(licenseCode, licenseIndex)) {
                    ResourceStore.flags[args[0]] = 0;
                    break;
                }
                ResourceStore.flags[args[0]] = 1;
                break;
            case 26:
                setScene(3);
                break;
            default:
                break;
        }
    }

    /**
     * Black is laid over the screen at fadeAlpha's opacity (0 clear, 255 solid). The state ends
     * once the value reaches 0 or 255.
     */
    public void renderFade() {
        // A full-screen ARGB buffer is rebuilt each frame with only its alpha byte set; fadeAlpha
        // 128 gives 0x80000000 in every pixel.
        int[] shade = new int[128 * 116];
        for (int i = 0; i < shade.length; i++) {
            shade[i] = fadeAlpha << 24;
        }
        graphics.drawImage(Image.createRGBImage(shade, 128, 116, true), 0, 0, 0);
        fadeAlpha += fadeStep;
        if (fadeAlpha >= 255 || fadeAlpha <= 0) {
            dialogState = 0;
        }
    }

    public void renderTextDialog() {
        int top = 58;
        graphics.setClip(0, 0, 128, 116);
        // Speaker 0's portrait is drawn at the left edge and speakers 1 to 4 at the right edge;
        // other values draw none.
        if (speakerIndex == 0) {
            if (Actor.slots[speakerIndex] != null) {
                Actor.slots[speakerIndex].animation.draw(graphics, 0, top, false, false, 0);
            }
        } else if (speakerIndex > 0 && speakerIndex <= 4 && Actor.slots[speakerIndex] != null) {
            Actor.slots[speakerIndex].animation.draw(graphics, 128, top, false, false, 0);
        }
        drawWindow(0, top, 128, 116 - top, false, false, true, null);
        int shown = 0;
        int total = 0;
        // reveal the text one character per frame until complete
        for (int line = helpScroll; line < helpScroll + 2 && line <= textLines.length - 1; line++) {
            // wrapText leaves a line unfilled (null) after a trailing '|' or '\n'.
            if (textLines[line] == null) {
                continue;
            }
            total += textLines[line].length();
            if (!textComplete) {
                if (typedChars < shown) {
                    break;
                }
                // Lines before the current one count as fully shown. With lines "abcd" and "efg"
                // and typedChars 6, the first line is drawn whole, then 6 - 4 = 2 characters of
                // the second, giving "ef".
                int count = clamp(typedChars - shown, 0, textLines[line].length());
                String part = textLines[line].substring(0, count);
                if (part != null) {
                    graphics.setColor(16777215);
                    graphics.drawString(part, 15, top + 15 + (line - helpScroll) * 21, Graphics.TOP | Graphics.LEFT);
                }
                shown += textLines[line].length();
            } else if (textLines[line] != null) {
                graphics.setColor(16777215);
                graphics.drawString(textLines[line], 15, top + 15 + (line - helpScroll) * 21, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The count is compared with the page total only once per frame, so a page is complete
        // when typedChars equals its character count.
        typedChars++;
        if (typedChars == total && !textComplete) {
            textComplete = true;
            return;
        }
        // The first press of key bit 256 shows the whole page; the next one moves on two lines.
        // Past the last line the dialog returns to idle.
        if (isKeyPressed(256)) {
            if (!textComplete) {
                textComplete = true;
            } else {
                textComplete = false;
                typedChars = 0;
                helpScroll += 2;
            }
            if (helpScroll > textLines.length - 1) {
                helpScroll = 0;
                dialogState = 0;
            }
        }
    }

    /**
     * Shows up to four lines and the confirm buttons; the answer is written to the chosen flag and
     * the dialog returns to idle.
     */
    public void renderConfirmDialog() {
        int top = 12;
        graphics.setClip(0, 0, 128, 116);
        drawWindow(0, top, 128, 100, false, false, true, null);
        for (int line = helpScroll; line < helpScroll + 4 && line <= textLines.length - 1; line++) {
            if (textLines[line] != null) {
                graphics.setColor(16777215);
                graphics.drawString(textLines[line], 7, top + 5 + (line - helpScroll) * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawConfirmButtons();
        if (isConfirmHit()) {
            ResourceStore.flags[confirmFlagIndex] = 0;
            dialogState = 0;
        } else if (isBackPressed()) {
            ResourceStore.flags[confirmFlagIndex] = 1;
            dialogState = 0;
        }
    }

    /**
     * update true also advances entities and their animation frames; false redraws a frozen scene.
     */
    public void renderWorld(boolean update) {
        // Drawing goes background, actors, HUD, so later layers cover earlier ones.
        if (update) {
            updateEntities();
        }
        drawStageBackground();
        renderActorLayer(update);
        renderHud();
    }

    /**
     * Builds the sorted list of visible actors, then draws in four passes from back to front: lane
     * 3, shadows, lanes 0 to 2 with the target marker, then lane 4. Frames advance only after
     * drawing, so each frame shows the pose worked out in the previous one.
     */
    public void renderActorLayer(boolean advanceFrames) {
        Actor.liveCount = 0;
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor actor = Actor.actors[i];
            if (actor != null && actor.active && actor.onScreen) {
                // insertion sort by lane baseline
                int insertAt;
                // Each actor goes after every listed actor with a lower lane baseline; kinds 5 and
                // 3 always go to the end of the list so far.
                for (insertAt = 0; insertAt < Actor.liveCount
                        && (Actor.laneY[Actor.liveActors[insertAt].lane] < Actor.laneY[actor.lane] || actor.kind == 5
                                || actor.kind == 3); insertAt++) {}
                for (int j = Actor.liveCount; j > insertAt; j--) {
                    Actor.liveActors[j] = Actor.liveActors[j - 1];
                }
                Actor.liveActors[insertAt] = actor;
                Actor.liveCount++;
            }
        }
        for (int i = 0; i < Actor.liveCount; i++) {
            Actor actor = Actor.liveActors[i];
            if (actor.lane == 3 && !Actor.holding) {
                actor.draw(graphics, cameraX, cameraY);
            }
        }
        for (int i = 0; i < Actor.liveCount; i++) {
            Actor actor = Actor.liveActors[i];
            if ((actor.lane == 0 || actor.lane == 1 || actor.lane == 2) && actor.kind != 20 && actor.kind != 27
                    && actor.kind != 23 && actor.kind != 29 && actor.kind != 5 && actor.kind != 3 && actor.kind != 28
                    && actor.kind != 30 && actor.kind != 22 && actor.kind != 21 && actor.kind != 4) {
                // shadow shrinks with the height above the lane
                int height = Actor.laneY[actor.lane] - actor.posY >> 4;
                int shadowWidth;
                int shrink;
                if (height < 8) {
                    shadowWidth = (actor.hitX2 - actor.hitX1) * (16 - height) >> 4;
                    shrink = height >> 2;
                } else {
                    shadowWidth = actor.hitX2 - actor.hitX1 >> 1;
                    shrink = 2;
                }
                graphics.setColor(83, 70, 64);
                graphics.fillArc(actor.posX - cameraX - (shadowWidth >> 1),
                        Actor.laneY[actor.lane] - cameraY - (4 - shrink), shadowWidth, 4 - shrink << 1, 0, 360);
            }
        }
        for (int i = 0; i < Actor.liveCount; i++) {
            Actor actor = Actor.liveActors[i];
            if ((actor.lane == 0 || actor.lane == 1 || actor.lane == 2) && actor.kind != 23) {
                actor.draw(graphics, cameraX, cameraY);
                // The marker sits 5 px above the top of the target's hit box.
                if (actor == Actor.target) {
                    Actor.targetMarker.animation.draw(graphics, actor.posX - cameraX,
                            actor.posY + actor.hitY1 - cameraY - 5, false, false, Actor.targetMarker.frameValue);
                }
            }
        }
        for (int i = 0; i < Actor.liveCount; i++) {
            Actor actor = Actor.liveActors[i];
            if (actor.lane == 4 && !Actor.holding) {
                actor.draw(graphics, cameraX, cameraY);
            }
        }
        if (advanceFrames) {
            for (int i = 0; i < Actor.actorCount; i++) {
                Actor actor = Actor.actors[i];
                if (actor != null) {
                    // As in updateEntities, while Actor.holding is set only kinds 0 and 3 animate.
                    if (!Actor.holding) {
                        actor.advanceFrame();
                    } else if (actor.kind == 0 || actor.kind == 3) {
                        actor.advanceFrame();
                    }
                }
            }
        }
    }

    /**
     * Bar widths scale with the current value: HP 30 of 120 gives 50 * 30 / 120 = 12 px of the 50
     * px HP bar.
     */
    public void renderHud() {
        drawImageRegion(uiImage, 0, 0, 82, 33, Sprite.TRANS_NONE, 0, 0, 0);
        drawImageRegion(uiImage, 56, 35, 50 * Actor.hp / Actor.maxHp, 4, Sprite.TRANS_NONE, 28, 9, 0);
        drawImageRegion(uiImage, 60, 41, 40 * Actor.stamina / Actor.maxStamina, 2, Sprite.TRANS_NONE, 32, 15, 0);
        drawImageRegion(uiImage, 55, 50, 42 * Actor.exp / Actor.expNeeded, 3, Sprite.TRANS_NONE, 27, 24, 0);
        if (Actor.target != null) {
            graphics.setClip(0, 0, 128, 116);
            int barWidth = 30;
            // The enemy bar is 30 px wide at the right edge. Its four coloured rows are drawn from
            // x 128 leftward, each one pixel longer than the row above, which gives the end a
            // slant.
            int filled = Actor.target.hpCurrent * barWidth / Actor.target.hpFull;
            graphics.setColor(3745322);
            graphics.drawRect(128 - barWidth - 1, 3, barWidth, 7);
            graphics.setColor(16777215);
            graphics.drawRect(128 - barWidth, 4, barWidth - 1, 5);
            graphics.setColor(16711680);
            graphics.drawLine(128, 5, 128 - filled + 4, 5);
            graphics.setColor(16724787);
            graphics.drawLine(128, 6, 128 - filled + 3, 6);
            graphics.setColor(15340032);
            graphics.drawLine(128, 7, 128 - filled + 2, 7);
            graphics.setColor(10888473);
            graphics.drawLine(128, 8, 128 - filled + 1, 8);
        }
        renderComboCounter();
        renderMessages();
    }

    /**
     * Draws up to five digits from a strip image, one digit per cell. Each cell is clipped and the
     * strip shifted left by digit * width so only that digit shows. Leading zeros are skipped, and
     * a value of 0 draws a single 0. For 305 in style 0, the digits 3, 0 and 5 are drawn 4 px
     * apart. The original clip is restored at the end.
     */
    public static void drawNumber(Graphics g, int x, int y, int value, int style) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int index = 0;
        if (style == 0) {
            int digitWidth = 4;
            int sourceY = 0;
            int digitHeight = 7;
            for (int divisor = 10000; divisor >= 1; divisor /= 10) {
                // index > 0 keeps inner zeros once the first non-zero digit has been drawn.
                if (value / divisor > 0 || index > 0 || value == 0) {
                    g.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(smallDigitsImage, x + index * digitWidth - value / divisor * digitWidth, y - sourceY, 0);
                    if (value == 0 && index == 0) {
                        break;
                    }
                    value %= divisor;
                    index++;
                }
            }
        } else if (style == 1) {
            // Style 1 uses the second row of the small digit image, 7 px down, with larger 15x19
            // cells.
            int digitWidth = 15;
            int sourceY = 7;
            int digitHeight = 19;
            for (int divisor = 10000; divisor >= 1; divisor /= 10) {
                if (value / divisor > 0 || index > 0 || value == 0) {
                    g.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(smallDigitsImage, x + index * digitWidth - value / divisor * digitWidth, y - sourceY, 0);
                    if (value == 0 && index == 0) {
                        break;
                    }
                    value %= divisor;
                    index++;
                }
            }
        } else if (style == 2) {
            int digitWidth = 25;
            int sourceY = 0;
            int digitHeight = 21;
            for (int divisor = 10000; divisor >= 1; divisor /= 10) {
                if (value / divisor > 0 || index > 0 || value == 0) {
                    g.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(numberImage, x + index * digitWidth - value / divisor * digitWidth, y - sourceY, 0);
                    if (value == 0 && index == 0) {
                        break;
                    }
                    value %= divisor;
                    index++;
                }
            }
        } else if (style == 3) {
            int digitWidth = 21;
            int sourceY = 0;
            int digitHeight = 26;
            for (int divisor = 10000; divisor >= 1; divisor /= 10) {
                if (value / divisor > 0 || index > 0 || value == 0) {
                    g.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(largeDigitsImage, x + index * digitWidth - value / divisor * digitWidth, y - sourceY, 0);
                    if (value == 0 && index == 0) {
                        break;
                    }
                    value %= divisor;
                    index++;
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void reserved() {}

    /**
     * Runs for one frame: the black screen is drawn, the chapter for stageIndex / 3 is loaded, and
     * the scripted dialog scene starts with no stage behind it.
     */
    public void renderChapterIntro() {
        graphics.setClip(0, 0, 128, 116);
        graphics.clipRect(0, 0, 128, 116);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        dialogOverWorld = false;
        startAfterLoading = true;
        ResourceStore.loadChapter(stageIndex / 3);
        setScene(8);
    }

    /**
     * Story pages: textTable[0..23], a new page at each frame where sceneFrame % 100 == 1, and
     * scene 16 after 2400 frames.
     */
    public void renderCutscene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        if (sceneFrame == 1) {
            textComplete = false;
            textLines = null;
        }
        // The check comes before the page update, so skipping ahead moves through the remaining
        // pages until the limit.
        if (sceneFrame > 2400) {
            setScene(16);
        }
        if (sceneFrame % 100 == 1 && sceneFrame / 100 < 24) {
            wrapText(textTable[sceneFrame / 100], 108);
            typedChars = 0;
            textComplete = false;
        }
        if (textLines == null) {
            return;
        }
        int shown = 0;
        int total = 0;
        for (int line = 0; line < textLines.length; line++) {
            if (textLines[line] == null) {
                continue;
            }
            total += textLines[line].length();
            if (line > textLines.length - 1) {
                break;
            }
            if (!textComplete) {
                if (typedChars < shown) {
                    break;
                }
                int count = clamp(typedChars - shown, 0, textLines[line].length());
                String part = textLines[line].substring(0, count);
                if (part != null) {
                    drawOutlinedText(graphics, part, 6, 29 + line * 21, Graphics.TOP | Graphics.LEFT);
                }
                shown += textLines[line].length();
            } else if (textLines[line] != null) {
                drawOutlinedText(graphics, textLines[line], 6, 29 + line * 21, Graphics.TOP | Graphics.LEFT);
            }
        }
        typedChars++;
        if (typedChars == total && !textComplete) {
            textComplete = true;
            // Once a page is fully typed, it jumps to 20 frames before the next page: at frame 315
            // it becomes 100 * 4 - 20 = 380, and the next page begins at 401.
            sceneFrame = 100 * (sceneFrame / 100 + 1) - 20;
            return;
        }
        if (isKeyPressed(256)) {
            if (!textComplete) {
                textComplete = true;
                sceneFrame = 100 * (sceneFrame / 100 + 1) - 20;
            } else {
                // A second press jumps to the page boundary itself (400 here); renderScene then
                // adds one, so the next page loads on the following frame.
                sceneFrame = 100 * (sceneFrame / 100 + 1);
            }
        }
        // Key bit 8192 or back skips the rest of the story.
        if (isKeyPressed(8192) || isBackPressed()) {
            setScene(16);
        }
    }

    /**
     * Draws the popup message and the subtitle bar, counting down each one's timer once per call.
     */
    public void renderMessages() {
        if (messageTimer > 0) {
            drawWindow(0, 43, 128, 30, false, false, false, null);
            if (messageColor <= 0) {
                graphics.setColor(16777215);
            } else if (messageColor == 1) {
                graphics.setColor(16711680);
            } else if (messageColor == 2) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(messageText, 64, 47, Graphics.TOP | Graphics.HCENTER);
            messageTimer--;
        }
        if (subtitleTimer > 0 && statusDelay <= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 92, 128, 30);
            graphics.setColor(16777215);
            graphics.drawString(subtitleText, 64, 94, Graphics.TOP | Graphics.HCENTER);
            subtitleTimer--;
        }
        if (statusDelay > 0) {
            statusDelay--;
        }
    }

    /**
     * Null text is ignored; otherwise the popup shows for 30 calls of renderMessages in white.
     */
    public static void showMessage(String text) {
        if (text == null) {
            return;
        }
        messageTimer = 30;
        messageText = text;
        messageColor = 0;
    }

    /**
     * The 50000-frame timer keeps the subtitle up until resetHud clears it.
     */
    public static void showSubtitle(String text) {
        if (text == null) {
            return;
        }
        subtitleTimer = 50000;
        subtitleText = text;
    }

    /**
     * Shown once the combo reaches 3.
     */
    public static void renderComboCounter() {
        if (Actor.comboCount > 2) {
            graphics.drawImage(comboImage, 133, 20, Graphics.TOP | Graphics.RIGHT);
            drawNumber(graphics, 58, 20, Actor.comboCount, 2);
        }
    }

    public void renderRestartPrompt() {
        drawWindow(0, 38, 128, 40, false, false, false, null);
        String prompt = "\u91cd\u65b0\u6765\u8fc7\uff1f";
        drawOutlinedText(graphics, prompt, 64, (116 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        // Confirm goes back to play and hands off to Actor.tryStartRound; back returns to the
        // title menu.
        if (isConfirmHit()) {
            setScene(3);
            Actor.tryStartRound();
        } else if (isBackPressed()) {
            startAfterLoading = false;
            setScene(2);
        }
    }

    public void renderSavePrompt() {
        drawWindow(0, 23, 128, 70, false, false, false, null);
        String prompt = "\u4fdd\u5b58\u8bb0\u5f55\uff1f";
        drawOutlinedText(graphics, prompt, 64, (116 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        if (isConfirmHit()) {
            // Both choices refill HP and stamina; refilling before saveRecord means the save
            // stores the full values.
            Actor.hp = Actor.maxHp;
            Actor.stamina = Actor.maxStamina;
            saveRecord();
            if (Actor.boss != null) {
                Actor.boss.setAnimation(0, true);
            }
            showMessage(Actor.messages[1]);
            setScene(previousScene);
        } else if (isBackPressed()) {
            Actor.hp = Actor.maxHp;
            Actor.stamina = Actor.maxStamina;
            setScene(previousScene);
        }
    }

    public void renderSaveChoice() {
        int top = 23;
        drawWindow(0, top, 128, 70, false, false, false, null);
        String[] lines = {"\u50a8\u5b58\u8fdb\u5ea62\u5143\u4e00\u6b21",
                "\u53ef\u56de\u6ee1\u751f\u547d\u548c\u9b54\u6cd5", "\u60a8\u662f\u5426\u9700\u8981\u50a8\u5b58?"};
        drawOutlinedText(graphics, lines[0], 64, top + 5, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, lines[1], 64, top + 25, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, lines[2], 64, top + 45, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        // When verify passes, one unit of the item at saveItemSlot is used up if that slot is set,
        // then HP and stamina are refilled and the game saved. Either way the previous scene comes
        // back.
        if (isConfirmHit()) {
            if (LicenseCheck.verify(licenseCode, licenseIndex)) {
                if (Actor.saveItemSlot != -1) {
                    Actor.inventory[Actor.saveItemSlot * 3 + 1]--;
                    // When the count reaches zero the cell is emptied and the item count drops;
                    // compactItems runs either way.
                    if (Actor.inventory[Actor.saveItemSlot * 3 + 1] <= 0) {
                        Actor.inventory[Actor.saveItemSlot * 3] = -1;
                        Actor.itemCount--;
                    }
                    Actor.compactItems();
                    Actor.saveItemSlot = -1;
                }
                Actor.hp = Actor.maxHp;
                Actor.stamina = Actor.maxStamina;
                saveRecord();
                if (Actor.boss != null) {
                    Actor.boss.setAnimation(0, true);
                }
                showMessage(Actor.messages[1]);
            }
            setScene(previousScene);
        } else if (isBackPressed()) {
            setScene(previousScene);
        }
    }

    public void renderTutorialPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        String prompt = "\u8fdb\u5165\u6559\u7a0b\u6a21\u5f0f\uff1f";
        drawOutlinedText(graphics, prompt, 64, (116 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        // Actor.tutorialMode carries the tutorial choice: set means stage 10, clear means stage 0.
        if (isConfirmHit()) {
            Actor.tutorialMode = true;
            startNewGame();
        } else if (isBackPressed()) {
            Actor.tutorialMode = false;
            startNewGame();
        }
    }

    public void renderDifficultySelect() {
        // Two choices at x 42 and 84; the arrow ends 20 px left of the chosen one.
        graphics.drawImage(backgroundImage, 0, 0, 0);
        selectTimer--;
        if (selectTimer < 0) {
            selectTimer = 128;
        }
        moveMenuCursor(2, true, true);
        int arrowOffset = 20;
        drawImageRegion(menuArrowImage, 0, 0, 7, 13, Sprite.TRANS_NONE, 42 * (menuCursor + 1) - arrowOffset, 96, Graphics.BOTTOM | Graphics.RIGHT);
        drawOutlinedText(graphics, difficultyItems[0], 42, 96, Graphics.BOTTOM | Graphics.HCENTER);
        drawOutlinedText(graphics, difficultyItems[1], 84, 96, Graphics.BOTTOM | Graphics.HCENTER);
        drawConfirmButtons();
        // The chosen row sets Actor.hardMode, then the story cutscene (scene 15) begins.
        if (isConfirmHit()) {
            if (menuCursor == 0) {
                Actor.hardMode = true;
            } else {
                Actor.hardMode = false;
            }
            setScene(15);
        } else if (isBackPressed()) {
            setScene(previousScene);
        }
    }

    /**
     * Order: the stage and scene are chosen, resources are reloaded, then resetGameState sets
     * stats and items, and the result is saved over the old record.
     */
    public static void startNewGame() {
        if (Actor.tutorialMode) {
            stageIndex = 10;
            setScene(0);
            // setScene(0) has just written previousScene, so it is replaced with 3; loading keeps
            // this value when it switches to scene 14.
            previousScene = 3;
        } else {
            stageIndex = 0;
            setScene(17);
        }
        ResourceStore.load("/r.bin");
        resetGameState();
        saveRecord();
    }

    public void renderCredits() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        // Credit pages textTable[25..42], one every 50 frames, each jumping to 15 frames before
        // the next once fully typed. After 1000 frames the closing line textTable[43] is shown.
        if (creditsPhase == 0) {
            if (sceneFrame == 1) {
                textLines = null;
            }
            if (sceneFrame > 1000) {
                creditsPhase = 1;
                sceneFrame = 0;
            }
            if (sceneFrame % 50 == 1 && sceneFrame / 50 < 18) {
                wrapText(textTable[sceneFrame / 50 + 25], 88);
                typedChars = 0;
            }
            if (textLines == null) {
                return;
            }
            int shown = 0;
            int total = 0;
            for (int line = 0; line < textLines.length; line++) {
                if (textLines[line] == null) {
                    continue;
                }
                total += textLines[line].length();
                if (line > textLines.length - 1) {
                    typedChars = 0;
                    break;
                }
                if (typedChars < shown) {
                    break;
                }
                int count = clamp(typedChars - shown, 0, textLines[line].length());
                String part = textLines[line].substring(0, count);
                if (part != null) {
                    drawOutlinedText(graphics, part, 15, 58 + line * 21, Graphics.TOP | Graphics.LEFT);
                }
                shown += textLines[line].length();
            }
            typedChars++;
            if (typedChars == total) {
                sceneFrame = 50 * (sceneFrame / 50 + 1) - 15;
            }
            return;
        }
        drawOutlinedText(graphics, textTable[43], 64, 58, Graphics.TOP | Graphics.HCENTER);
        // The closing line stays for 60 frames, or until confirm or back, then the title is
        // reloaded.
        if (sceneFrame > 60) {
            startAfterLoading = false;
            creditsPhase = 0;
            setScene(2);
        }
        if (isConfirmHit() || isBackPressed()) {
            creditsPhase = 0;
            startAfterLoading = false;
            setScene(2);
        }
    }

    /**
     * A bit counts as pressed when it is down now and was not down at the last sample: previous
     * 0b0001 with down 0b0101 gives 0b0100.
     */
    private static void updateKeyState() {
        keysPressedNow = ~keysPrevious & keysDown;
        keysPrevious = keysDown;
    }

    /**
     * Drops keys that were released before any frame saw them held, one frame after they went
     * down.
     */
    private static void clearReleasedKeys() {
        keysDown &= ~keysReleasedNow;
        keysReleasedNow = 0;
    }

    /**
     * During play, presses of the four direction keys store their frame and the gap since the
     * previous press for consumeKeyTap. While Actor.stunTimer is above zero, each press of key bit
     * 256 takes one off it.
     */
    public void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        keysDown |= key;
        if (currentScene == 3 && (key == 64 || key == 1 || key == 16 || key == 4)) {
            int bit = bitIndex(key);
            // Both stored frames are offset by 5 the same way, so the interval is just the frame
            // difference.
            keyTapInterval[bit] = sceneFrame - 5 - keyPressFrame[bit];
            keyPressFrame[bit] = sceneFrame - 5;
            keyTapPending[bit] = true;
        } else if (currentScene == 3 && key == 256 && Actor.stunTimer > 0) {
            Actor.stunTimer--;
        }
    }

    public void keyReleased(int keyCode) {
        // A key the last frame saw held is cleared at once; otherwise the release is delayed until
        // the frame ends so the press is still seen.
        if ((keysPrevious & mapKeyCode(keyCode)) != 0) {
            keysDown &= ~mapKeyCode(keyCode);
        } else {
            keysReleasedNow |= mapKeyCode(keyCode);
        }
    }

    public static boolean isKeyHeld(int key) {
        return (keysDown & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (keysPressedNow & key) != 0;
    }

    /**
     * Position of the highest set bit: 64 gives 6, 1 gives 0, and 0 also gives 0.
     */
    public static int bitIndex(int value) {
        int index = 0;
        while (value >> 1 != 0) {
            value >>= 1;
            index++;
        }
        return index;
    }

    /**
     * Reports each direction press once. It returns true only if that press came 1 to 4 frames
     * after the previous press of the same key.
     */
    public static boolean consumeKeyTap(int key) {
        int bit = bitIndex(key);
        if (!keyTapPending[bit]) {
            return false;
        }
        keyTapPending[bit] = false;
        return keyTapInterval[bit] > 0 && keyTapInterval[bit] < 5;
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(64) || isKeyHeld(64);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(4) || isKeyHeld(4);
    }

    /**
     * Codes are made positive first, so negative device codes such as -6 match the same labels as
     * 6. Keypad keys map onto the same bits as the direction codes, so 4 and 6 act as left and
     * right.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -22:
            case 22:
                return 8192;
            case -21:
            case 21:
                return 4096;
            case 1:
            case Canvas.KEY_NUM2:
                return 1;
            case 2:
                return 64;
            case 5:
                return 4;
            case 6:
            case Canvas.KEY_NUM8:
                return 16;
            case 20:
                return 256;
            case Canvas.KEY_POUND:
                return 512;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1024;
            case Canvas.KEY_NUM1:
                return 128;
            case Canvas.KEY_NUM3:
                return 2;
            case Canvas.KEY_NUM4:
                return 64;
            case Canvas.KEY_NUM5:
                return 256;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM7:
                return 32;
            case Canvas.KEY_NUM9:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * The back key is the soft-key bit that does not confirm, as chosen by swapSoftKeys.
     */
    public static boolean isBackPressed() {
        if (swapSoftKeys) {
            return isKeyPressed(4096);
        }
        return isKeyPressed(8192);
    }

    public static boolean isConfirmHit() {
        int softKey;
        if (swapSoftKeys) {
            softKey = 8192;
        } else {
            softKey = 4096;
        }
        // Key bit 256 (keypad 5 or code 20) confirms as well as the soft key.
        return isKeyPressed(softKey | 0x100);
    }

    /**
     * The bar is 119 px long; progress 50 of 100 fills 50 * 119 / 100 = 59 px.
     */
    public static void renderLoadingBar(int progress, int total, boolean showTip) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        graphics.setColor(60, 60, 60);
        graphics.drawLine(4, 96, 123, 96);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(4, 96, 4 + progress * 119 / total, 96);
        if (showTip) {
            graphics.drawString(textTable[loadingTipIndex], 64, 71, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loading runs one step per frame, picked by sceneFrame. Each step sets sceneFrame to one less
     * than the next step it needs, because renderScene adds one after the frame; step 1 sets 4, so
     * step 5 runs next. The "/m", "/a" and "/s" streams each stay open across frames.
     */
    private static void loadStep(int stage, int step) {
        renderLoadingBar(step, 100, true);
        graphics.setColor(16777215);
        try {
            if (step == 1) {
                releaseImages();
                sceneFrame = 4;
            } else if (step == 5) {
                unloadWorld();
                // collectGarbage sleeps for 500 ms, so this frame stalls while memory is freed.
                collectGarbage();
                sceneFrame = 9;
            } else if (step == 10) {
                unloadStageImages();
                collectGarbage();
                sceneFrame = 14;
            } else if (step == 15) {
                resourceStream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
                loadStage(resourceStream, stage);
                sceneFrame = 19;
            } else if (step == 20) {
                resourceStream.close();
                resourceStream = null;
                finishLoading();
                sceneFrame = 24;
            } else if (step == 25) {
                resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                Animation.animations = new Animation[resourceStream.readUnsignedShort()];
                sceneFrame = 29;
            } else if (step >= 30 && step < Animation.animations.length + 30) {
                loadAnimation(resourceStream, animationMask, step - 30);
            } else if (step == 90) {
                resourceStream.close();
                resourceStream = null;
            } else if (step == 91) {
                resourceStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
                loadActorSection(resourceStream, stage);
            } else if (step == 92) {
                resourceStream.close();
                resourceStream = null;
                collectGarbage();
            } else if (step == 93) {
                // Once animations are loaded, each actor is linked to the animation for its kind
                // and shown on its current frame.
                for (int i = 0; i < Actor.actorCount; i++) {
                    Actor actor = Actor.actors[i];
                    actor.animation = Animation.animations[actor.kind];
                    actor.setAnimation(actor.animState, false);
                    actor.advanceFrame();
                }
                sceneFrame = 99;
            } else if (step == 100) {
                resourceStream = null;
                resetHud();
                // setScene would overwrite previousScene, so it is saved and put back around the
                // switch to scene 14.
                int savedScene = previousScene;
                setScene(14);
                previousScene = savedScene;
                Actor.tutorialMode = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the camera for a snap, clears the message timers and resets the level through
     * Actor.resetLevel.
     */
    public static void resetHud() {
        snapCamera = true;
        needsRedraw = true;
        cameraBaseX = 64;
        cameraBaseY = 64;
        subtitleTimer = 0;
        statusDelay = 0;
        messageTimer = 0;
        Actor.resetLevel();
    }

    /**
     * File layout: a short count, then that many UTF strings.
     */
    private static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
            short count = stream.readShort();
            textTable = new String[count];
            for (int i = 0; i < count; i++) {
                textTable[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads an offset table of count ints, then skips offsets[index - 1] bytes to reach the stage
     * record, so stage 0 starts right after the table. The record holds the animation mask, map
     * type, column and row counts, tile sizes and one byte per tile.
     */
    private static void loadStage(DataInputStream stream, int index) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = stream.readInt();
        }
        if (index > 0) {
            stream.skip(offsets[index - 1]);
        }
        animationMask = stream.readLong();
        mapType = stream.readUnsignedByte();
        mapColumns = stream.readUnsignedShort();
        mapRows = stream.readUnsignedShort();
        tileWidth = stream.readUnsignedByte();
        tileHeight = stream.readUnsignedByte();
        mapTiles = new byte[mapColumns * mapRows];
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = stream.readByte();
        }
        if (index < count - 1) {
            stream.skip(offsets[count - 1] - offsets[index]);
        }
        mapMinX = 0;
        mapMaxX = mapColumns * tileWidth;
        mapLimitX = mapMaxX;
        mapMaxY = 0;
        // The vertical limit keeps a 116 px view inside the map: 20 rows of 8 px give 160 - 117 =
        // 43, and short maps give 0.
        mapMaxY = mapRows * tileHeight - 116 - 1;
        mapMaxY = Math.max(0, mapMaxY);
    }

    /**
     * Uses the same table-and-skip scheme as loadStage, then hands the stream to Actor.loadActors.
     */
    private static void loadActorSection(DataInputStream stream, int index) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = stream.readInt();
        }
        if (index > 0) {
            stream.skip(offsets[index - 1]);
        }
        Actor.loadActors(stream, false);
    }

    /**
     * Every animation record starts with its byte size. Animation.load has to use up exactly size
     * bytes, because the next record is read right after it. With the mask's bit 5 clear,
     * animation 5 is skipped.
     */
    private static void loadAnimation(DataInputStream stream, long mask, int index) throws Exception {
        short size = stream.readShort();
        // only animations flagged in the stage mask are loaded
        if ((1L << index & mask) != 0L) {
            Animation.animations[index] = new Animation();
            Animation.animations[index].index = index;
            Animation.animations[index].load(stream);
            System.out.println(Runtime.getRuntime().freeMemory());
        } else {
            stream.skip(size);
        }
    }

    private static void unusedLoader() throws Exception {}

    /**
     * Clears the stage images, wrapped text, the animation cache and the loaded animations,
     * releasing each animation before dropping it.
     */
    public static void unloadStageImages() {
        largeDigitsImage = null;
        smallDigitsImage = null;
        numberImage = null;
        comboImage = null;
        extraImage = null;
        farBackgroundImage = null;
        groundImage = null;
        mapTiles = null;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        if (Animation.animCache != null) {
            for (int i = 0; i < Animation.animCache.length; i++) {
                Animation.animCache[i] = null;
            }
        }
        if (Animation.animations != null) {
            for (int i = 0; i < Animation.animations.length; i++) {
                if (Animation.animations[i] != null) {
                    Animation.animations[i].release();
                    Animation.animations[i] = null;
                }
            }
        }
    }

    /**
     * Releases every actor and the sorted live list and clears the special actor references.
     * Loading rebuilds them afterwards.
     */
    public static void unloadWorld() {
        if (Actor.actors != null) {
            for (int i = 0; i < Actor.actors.length; i++) {
                if (Actor.actors[i] != null) {
                    Actor.actors[i].release();
                    Actor.actors[i] = null;
                }
            }
            Actor.actors = null;
            for (int i = 0; i < Actor.liveActors.length; i++) {
                if (Actor.liveActors[i] != null) {
                    Actor.liveActors[i].release();
                    Actor.liveActors[i] = null;
                }
            }
            Actor.liveActors = null;
            Actor.player = null;
            Actor.itemIcon = null;
            Actor.pickup = null;
            Actor.boss = null;
        }
        for (int i = 0; i < Actor.slots.length; i++) {
            if (Actor.slots[i] != null) {
                Actor.slots[i].release();
                Actor.slots[i] = null;
            }
        }
    }

    /**
     * Stages 0 to 2 use the level1 images, 3 to 5 the level2 far layer with the level1 ground, and
     * 6 to 10 the level3 images.
     */
    public static void loadStageImages() {
        try {
            largeDigitsImage = Image.createImage("/shuzida.png");
            smallDigitsImage = Image.createImage("/shuzi.png");
            numberImage = Image.createImage("/number.png");
            comboImage = Image.createImage("/zhan.png");
            switch (stageIndex) {
                case 0:
                    farBackgroundImage = Image.createImage("/level1_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 1:
                    farBackgroundImage = Image.createImage("/level1_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 2:
                    farBackgroundImage = Image.createImage("/level1_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 3:
                    farBackgroundImage = Image.createImage("/level2_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 4:
                    farBackgroundImage = Image.createImage("/level2_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 5:
                    farBackgroundImage = Image.createImage("/level2_bj2.png");
                    groundImage = Image.createImage("/level1_lumian.png");
                    break;
                case 6:
                    farBackgroundImage = Image.createImage("/level3_bj2.png");
                    groundImage = Image.createImage("/level3_lumian.png");
                    break;
                case 7:
                    farBackgroundImage = Image.createImage("/level3_bj2.png");
                    groundImage = Image.createImage("/level3_lumian.png");
                    break;
                case 8:
                    farBackgroundImage = Image.createImage("/level3_bj2.png");
                    groundImage = Image.createImage("/level3_lumian.png");
                    break;
                case 9:
                    farBackgroundImage = Image.createImage("/level3_bj2.png");
                    groundImage = Image.createImage("/level3_lumian.png");
                    break;
                case 10:
                    farBackgroundImage = Image.createImage("/level3_bj2.png");
                    groundImage = Image.createImage("/level3_lumian.png");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holding blacks out the screen. Otherwise the far layer and the ground strip are each tiled
     * across the 128 px width, starting at cameraX modulo the image width.
     */
    public static void drawStageBackground() {
        graphics.setClip(0, 0, 128, 116);
        graphics.clipRect(0, 0, 128, 116);
        if (Actor.holding) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 116);
        } else {
            // far layer, tiled horizontally across the screen
            int farWidth = farBackgroundImage.getWidth();
            int farHeight = farBackgroundImage.getHeight();
            int farY = backgroundY[stageIndex / 3];
            int farOffset = cameraX % farWidth;
            // Width 100 with cameraX 250: offset 50, a 50 px piece at x 0, then 78 px left, so no
            // full tiles and one 78 px piece at x 50.
            int farTiles = (128 - (farWidth - farOffset)) / farWidth;
            int farRest = (128 - (farWidth - farOffset)) % farWidth;
            drawImageRegionAlt(farBackgroundImage, farOffset, 0, farWidth - farOffset, farHeight, Sprite.TRANS_NONE, 0, farY, 0);
            if (128 - (farWidth - farOffset) >= 0) {
                if (farTiles == 0) {
                    drawImageRegionAlt(farBackgroundImage, 0, 0, 128 - (farWidth - farOffset), farHeight, Sprite.TRANS_NONE, farWidth - farOffset,
                            farY, 0);
                } else if (farRest == 0) {
                    // Width 40 with cameraX 10: a 30 px piece, then 98 px left, which gives 2 full
                    // tiles at 30 and 70 and an 18 px piece at 110.
                    for (int tile = 0; tile < farTiles + 1; tile++) {
                        drawImageRegionAlt(farBackgroundImage, 0, 0, farWidth, farHeight, Sprite.TRANS_NONE, farWidth - farOffset + farWidth * tile,
                                farY, 0);
                    }
                } else {
                    for (int tile = 0; tile < farTiles; tile++) {
                        drawImageRegionAlt(farBackgroundImage, 0, 0, farWidth, farHeight, Sprite.TRANS_NONE, farWidth - farOffset + farWidth * tile,
                                farY, 0);
                    }
                    drawImageRegionAlt(farBackgroundImage, 0, 0, farRest, farHeight, Sprite.TRANS_NONE, farWidth - farOffset + farWidth * farTiles,
                            farY, 0);
                }
            }
            // ground layer
            int groundWidth = groundImage.getWidth();
            int groundHeight = groundImage.getHeight();
            int groundTop = groundY[stageIndex / 3];
            int groundOffset = cameraX % groundWidth;
            int groundTiles = (128 - (groundWidth - groundOffset)) / groundWidth;
            int groundRest = (128 - (groundWidth - groundOffset)) % groundWidth;
            drawImageRegionAlt(groundImage, groundOffset, 0, groundWidth - groundOffset, groundHeight, Sprite.TRANS_NONE, 0, groundTop, 0);
            if (128 - (groundWidth - groundOffset) >= 0) {
                if (groundTiles == 0) {
                    drawImageRegionAlt(groundImage, 0, 0, 128 - (groundWidth - groundOffset), groundHeight, Sprite.TRANS_NONE,
                            groundWidth - groundOffset, groundTop, 0);
                } else if (groundRest == 0) {
                    for (int tile = 0; tile < groundTiles + 1; tile++) {
                        drawImageRegionAlt(groundImage, 0, 0, groundWidth, groundHeight, Sprite.TRANS_NONE,
                                groundWidth - groundOffset + groundWidth * tile, groundTop, 0);
                    }
                } else {
                    for (int tile = 0; tile < groundTiles; tile++) {
                        drawImageRegionAlt(groundImage, 0, 0, groundWidth, groundHeight, Sprite.TRANS_NONE,
                                groundWidth - groundOffset + groundWidth * tile, groundTop, 0);
                    }
                    drawImageRegionAlt(groundImage, 0, 0, groundRest, groundHeight, Sprite.TRANS_NONE,
                            groundWidth - groundOffset + groundWidth * groundTiles, groundTop, 0);
                }
            }
        }
    }

    /**
     * Loads the images for the current stage and asks for a redraw and a camera snap.
     */
    private static void finishLoading() {
        loadStageImages();
        needsRedraw = true;
        snapCamera = true;
    }

    /**
     * Both ends are included, and reversed bounds are swapped. The range 46 to 69 gives 24
     * possible values.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static void loadUiImages() {
        try {
            splashImage = Image.createImage(new StringBuffer().append("/").append(splashImageName).toString());
            logoImage = Image.createImage(new StringBuffer().append("/").append(logoImageName).toString());
            // The confirm and UI sheets are loaded only once; splash and logo images are reloaded
            // on every call. Load errors are ignored.
            if (confirmImage == null) {
                confirmImage = Image.createImage("/confirm.png");
                uiImage = Image.createImage("/ui.png");
            }
        } catch (Exception ex) {}
    }

    public static void unloadUiImages() {
        splashImage = null;
        logoImage = null;
    }

    /**
     * Frame 0 loads the images. Frames 1 to 19 show the first image and 20 to 39 the second; frame
     * 40 draws once more, frees both and moves to the sound prompt.
     */
    public static void renderSplash() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 116);
        if (sceneFrame == 0) {
            loadUiImages();
            return;
        }
        Image image;
        if (sceneFrame < 20) {
            image = splashImage;
        } else {
            image = logoImage;
        }
        if (sceneFrame < 40) {
            graphics.drawImage(image, (128 - image.getWidth()) / 2, (116 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(image, (128 - image.getWidth()) / 2, (116 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            unloadUiImages();
            setScene(6);
        }
    }

    /**
     * When verify passes, the player revives where they fell: full HP and stamina, put back on the
     * lane baseline, a 15-frame guard timer and a snapped camera. Otherwise, and on back, play
     * hands off to Actor.tryStartRound.
     */
    public static void renderRevivePrompt() {
        int top = 23;
        drawWindow(0, top, 128, 70, false, false, false, null);
        String[] lines = {"\u6d88\u8d392\u5143\u539f\u5730\u590d\u6d3b", "\u9009\u5219\u5426\u8bfb\u53d6\u8bb0\u5f55",
                "\u60a8\u662f\u5426\u9700\u8981\u590d\u6d3b?"};
        drawOutlinedText(graphics, lines[0], 64, top + 5, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, lines[1], 64, top + 25, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, lines[2], 64, top + 45, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        if (isConfirmHit()) {
            if (LicenseCheck.verify(licenseCode, licenseIndex)) {
                Actor.hp = Actor.maxHp;
                Actor.stamina = Actor.maxStamina;
                Actor.player.onScreen = true;
                Actor.player.active = true;
                Actor.player.posY = Actor.laneY[Actor.player.lane];
                Actor.player.guardTimer = 15;
                Actor.changePhase(2);
                snapCamera = true;
                needsRedraw = true;
                updateCamera(true);
                setScene(3);
            } else {
                startAfterLoading = false;
                setScene(3);
                Actor.tryStartRound();
            }
        } else if (isBackPressed()) {
            startAfterLoading = false;
            setScene(3);
            Actor.tryStartRound();
        }
    }

    /**
     * Shows the wrapped exit text. Either choice stops the frame loop, and confirm also turns
     * sound off and asks run to make the platform request.
     */
    public static void renderExitScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        graphics.setColor(16777215);
        for (int i = 0; i < textLines.length; i++) {
            drawOutlinedText(graphics, textLines[i], 10, 20 + 21 * i, Graphics.TOP | Graphics.LEFT);
        }
        drawConfirmButtons();
        if (isConfirmHit()) {
            try {
                soundEnabled = false;
                openWapOnExit = true;
                stopRunning();
            } catch (Exception ex) {}
        } else if (isBackPressed()) {
            stopRunning();
        }
    }

    /**
     * Sets soundEnabled from the answer, then loads the title menu.
     */
    public static void renderSoundPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        drawWindow(0, 4, 128, 108, false, false, false, null);
        graphics.setColor(16777215);
        String prompt = "\u5f00\u542f\u97f3\u4e50\uff1f";
        drawOutlinedText(graphics, prompt, 64, 58, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButtons();
        if (isConfirmHit()) {
            soundEnabled = true;
            startAfterLoading = false;
            setScene(2);
        } else if (isBackPressed()) {
            soundEnabled = false;
            startAfterLoading = false;
            setScene(2);
        }
    }

    /**
     * Draws the text four times in black at diagonal one-pixel offsets, then once in the fill
     * colour, which gives an outline. Null or empty text draws nothing.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        if (text != null && !text.equals("")) {
            g.setColor(0);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(16777201);
            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * Icon placement follows swapSoftKeys, so the pictured buttons match isConfirmHit and
     * isBackPressed.
     */
    public static void drawConfirmButtons() {
        if (swapSoftKeys) {
            drawImageRegion(confirmImage, 0, 0, 17, 14, Sprite.TRANS_NONE, 108, 95, 0);
            drawImageRegion(confirmImage, 17, 0, 17, 14, Sprite.TRANS_NONE, 3, 95, 0);
        } else {
            drawImageRegion(confirmImage, 17, 0, 17, 14, Sprite.TRANS_NONE, 108, 95, 0);
            drawImageRegion(confirmImage, 0, 0, 17, 14, Sprite.TRANS_NONE, 3, 95, 0);
        }
    }

    /**
     * Field order must match loadRecord exactly: difficulty, stage, story byte, position (-1, -1
     * and lane 1 when there is no player), group, 14 stat ints, 3 unlock flags, item count, then
     * the equipment, inventory and flag arrays. The data is kept as record 1, which is added when
     * the store is empty and then overwritten.
     */
    public static void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("temp", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(Actor.hardMode);
            out.writeInt(stageIndex);
            out.writeByte(Actor.storyProgress);
            if (Actor.player == null) {
                out.writeInt(-1);
                out.writeInt(-1);
                out.writeInt(1);
            } else {
                out.writeInt(Actor.player.posX);
                out.writeInt(Actor.player.posY);
                out.writeInt(Actor.player.lane);
            }
            out.writeInt(Actor.currentGroup);
            out.writeInt(Actor.hp);
            out.writeInt(Actor.maxHp);
            out.writeInt(Actor.stamina);
            out.writeInt(Actor.maxStamina);
            out.writeInt(Actor.exp);
            out.writeInt(Actor.atkMin);
            out.writeInt(Actor.atkMax);
            out.writeInt(Actor.bonusAtk);
            out.writeInt(Actor.defense);
            out.writeInt(Actor.bonusDef);
            out.writeInt(Actor.magicAttack);
            out.writeInt(Actor.magicDefense);
            out.writeInt(Actor.level);
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(unlockedFlags[i]);
            }
            out.writeShort(Actor.itemCount);
            // Arrays are written at their current lengths, so loading only lines up if each array
            // is the same size when read back.
            out.write(Actor.equipSlots);
            out.write(Actor.inventory);
            out.write(ResourceStore.flags);
            out.flush();
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            }
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            out.close();
            bytes.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record written by saveRecord. The saved position goes into the Actor spawn fields,
     * not the player. With no record, nothing changes.
     */
    public static void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("temp", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                Actor.hardMode = in.readBoolean();
                stageIndex = in.readInt();
                Actor.storyProgress = in.readByte();
                Actor.spawnX = in.readInt();
                Actor.spawnY = in.readInt();
                Actor.spawnLane = in.readInt();
                Actor.currentGroup = in.readInt();
                Actor.hp = in.readInt();
                Actor.maxHp = in.readInt();
                Actor.stamina = in.readInt();
                Actor.maxStamina = in.readInt();
                Actor.exp = in.readInt();
                Actor.atkMin = in.readInt();
                Actor.atkMax = in.readInt();
                Actor.bonusAtk = in.readInt();
                Actor.defense = in.readInt();
                Actor.bonusDef = in.readInt();
                Actor.magicAttack = in.readInt();
                Actor.magicDefense = in.readInt();
                Actor.level = in.readInt();
                for (int i = 0; i < 3; i++) {
                    unlockedFlags[i] = in.readBoolean();
                }
                Actor.itemCount = in.readShort();
                in.read(Actor.equipSlots);
                in.read(Actor.inventory);
                in.read(ResourceStore.flags);
                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opening with create set makes the store if needed; an empty store or an error gives false.
     */
    public static boolean hasSaveRecord() {
        boolean exists = false;
        try {
            RecordStore store = RecordStore.openRecordStore("temp", true);
            if (store.getNumRecords() < 1) {
                exists = false;
            } else {
                exists = true;
            }
            store.closeRecordStore();
            return exists;
        } catch (Exception ex) {
            ex.printStackTrace();
            return exists;
        }
    }

    /**
     * Title loading runs steps 0 to 9, one per frame; step 9 hits the default branch, which ends
     * loading and chooses the chapter intro or the title menu.
     */
    public static void loadTitleStep(int step) {
        renderLoadingBar(step, 9, false);
        try {
            switch (step) {
                case 0:
                case 8:
                    break;
                case 1:
                    stopMusic();
                    break;
                case 2:
                    if (firstLoad) {
                        loadStrings();
                    }
                    break;
                case 3:
                    unloadStageImages();
                    break;
                case 4:
                    unloadWorld();
                    break;
                case 5:
                    loadImages();
                    break;
                case 6:
                    if (firstLoad) {
                        unusedLoader();
                    }
                    break;
                case 7:
                    reserved();
                    break;
                default:
                    firstLoad = false;
                    if (startAfterLoading) {
                        startAfterLoading = false;
                        setScene(17);
                        break;
                    }
                    setScene(1);
                    enterSubmenu(0);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * File layout: an int count, count int offsets, then the tracks one after another. Track i is
     * offsets[i + 1] - offsets[i] bytes, so reading three tracks needs at least four offsets.
     * Errors are ignored.
     */
    public static void loadMidi() {
        try {
            DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int count = stream.readInt();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = stream.readInt();
            }
            midiPlayers = new Player[3];
            for (int i = 0; i < 3; i++) {
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                stream.readFully(data);
                InputStream in = new ByteArrayInputStream(data);
                midiPlayers[i] = Manager.createPlayer(in, "audio/midi");
                in.close();
            }
            stream.close();
        } catch (Exception ex) {}
    }

    /**
     * Reads the same file again, skips the tracks before index and rebuilds just that player,
     * realized and prefetched, so it starts quickly.
     */
    private static void loadMidiTrack(int index) {
        try {
            DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int count = stream.readInt();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = stream.readInt();
            }
            int track = 0;
            while (track < 3) {
                int size = offsets[track + 1] - offsets[track];
                if (track < index) {
                    stream.skip(size);
                    track++;
                    continue;
                }
                byte[] data = new byte[size];
                stream.readFully(data);
                InputStream in = new ByteArrayInputStream(data);
                midiPlayers[track] = Manager.createPlayer(in, "audio/midi");
                in.close();
                midiPlayers[track].realize();
                midiPlayers[track].prefetch();
                stream.close();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A running player is stopped first so start begins again. A loop count of -1 loops forever.
     * With sound off, only the track is remembered, so turning sound on later can start it.
     */
    public static void playMusic(int track) {
        // Music plays only with sound on and a real track; otherwise just the index is stored.
        if (soundEnabled && track != -1) {
            try {
                if (track != currentMusic) {
                    stopMusic();
                }
                currentMusic = track;
                if (midiPlayers[currentMusic] == null) {
                    loadMidiTrack(currentMusic);
                }
                if (midiPlayers[currentMusic].getState() == Player.STARTED) {
                    midiPlayers[currentMusic].stop();
                }
                midiPlayers[currentMusic].setLoopCount(-1);
                midiPlayers[currentMusic].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        currentMusic = track;
    }

    /**
     * The player is closed and nulled, but currentMusic stays so playMusic can rebuild the same
     * track.
     */
    public static void stopMusic() {
        if (currentMusic == -1) {
            return;
        }
        if (midiPlayers[currentMusic] == null) {
            return;
        }
        try {
            if (midiPlayers[currentMusic].getState() == Player.STARTED) {
                midiPlayers[currentMusic].stop();
            }
            // Once stopped, a player is back in PREFETCHED, so this frees its resources before
            // close.
            if (midiPlayers[currentMusic].getState() == Player.PREFETCHED) {
                midiPlayers[currentMusic].deallocate();
            }
            midiPlayers[currentMusic].close();
            midiPlayers[currentMusic] = null;
        } catch (Exception ex) {}
    }

    /**
     * The 500 ms sleep runs on the paint path, so callers hold up that frame.
     */
    public static void collectGarbage() throws InterruptedException {
        System.gc();
        Thread.sleep(500L);
    }

    /**
     * Makes two passes: the first counts lines and the second fills textLines. A line breaks at
     * '|' or '\n', which are dropped, or once its width reaches maxWidth, so a line can go over by
     * up to one character. "ab|cd" gives "ab" and "cd", while "ab|" leaves the second entry null.
     */
    public static void wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int width = 0;
        int lineCount = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|' || text.charAt(i) == '\n' || width >= maxWidth) {
                lineCount++;
                width = 0;
            }
            width += font.charWidth(text.charAt(i));
        }
        textLines = new String[lineCount];
        int line = 0;
        int pos = 0;
        int lineWidth = 0;
        while (pos < text.length()) {
            for (; pos < text.length() && text.charAt(pos) != '|' && text.charAt(pos) != '\n'
                    && lineWidth < maxWidth; lineWidth += font.charWidth(text.charAt(pos)), pos++) {}
            textLines[line] = text.substring(lineStart, pos);
            line++;
            lineWidth = 0;
            if (pos < text.length() && (text.charAt(pos) == '|' || text.charAt(pos) == '\n')) {
                pos++;
            }
            lineStart = pos;
        }
    }

    /**
     * Each call marks one cell. The outer ring (side 4) takes 12 calls around the edge and the
     * inner ring (side 2) takes 4, so 16 calls in all. wipeRing then reaches 2, which callers read
     * as finished before resetting all four fields.
     */
    public static void updateWipe(boolean fill) {
        // walks a spiral over a 4x4 grid, marking one cell per call
        switch (wipeDirection) {
            case 0:
                // Each ring starts at row and column wipeRing. With side 4 the top side marks
                // cells (0,0), (0,1) and (0,2), then turns right with the column at 3.
                wipeRow = wipeRing;
                wipeColumn = wipeRing;
                if (wipeOffset < wipeSide - 1) {
                    wipeOffset++;
                    if (wipeOffset == wipeSide - 1) {
                        wipeDirection = 1;
                    }
                }
                wipeCells[wipeRow][wipeColumn + wipeOffset - 1] = fill;
                if (wipeDirection == 1) {
                    wipeColumn += wipeOffset;
                    wipeOffset = 0;
                }
                break;
            case 1:
                if (wipeOffset < wipeSide - 1) {
                    wipeOffset++;
                    if (wipeOffset == wipeSide - 1) {
                        wipeDirection = 2;
                    }
                }
                // The right side of the outer ring marks (0,3), (1,3) and (2,3) and leaves the row
                // at 3.
                wipeCells[wipeRow + wipeOffset - 1][wipeColumn] = fill;
                if (wipeDirection == 2) {
                    wipeRow += wipeOffset;
                    wipeOffset = 0;
                }
                break;
            case 2:
                if (Math.abs(wipeOffset) < wipeSide - 1) {
                    wipeOffset--;
                    if (Math.abs(wipeOffset) == wipeSide - 1) {
                        wipeDirection = 3;
                    }
                }
                // Moving left along the bottom, the offset counts down, marking (3,3), (3,2) and
                // (3,1).
                wipeCells[wipeRow][wipeColumn + wipeOffset + 1] = fill;
                if (wipeDirection == 3) {
                    wipeColumn += wipeOffset;
                    wipeOffset = 0;
                }
                break;
            case 3:
                if (Math.abs(wipeOffset) < wipeSide - 1) {
                    wipeOffset--;
                    if (Math.abs(wipeOffset) == wipeSide - 1) {
                        wipeDirection = 0;
                    }
                }
                // Moving up the left side marks (3,0), (2,0) and (1,0). With side 2 each side
                // marks a single cell: (1,1), (1,2), (2,2), (2,1).
                wipeCells[wipeRow + wipeOffset + 1][wipeColumn] = fill;
                if (wipeDirection == 0) {
                    wipeRow += wipeOffset;
                    wipeOffset = 0;
                    // After each ring, the side shrinks by 2 and the next ring starts one cell
                    // further in, at row and column wipeRing.
                    if (wipeRing <= 1) {
                        wipeSide -= 2;
                        wipeRing++;
                    }
                }
                break;
            default:
                break;
        }
        // Each marked cell is filled at nine places 64 px apart, so the 4x4 grid of 16 px cells
        // covers the whole screen.
        graphics.setColor(0);
        for (int row = 0; row < wipeCells.length; row++) {
            for (int column = 0; column < wipeCells[row].length; column++) {
                if (wipeCells[row][column]) {
                    for (int tileX = 0; tileX < 3; tileX++) {
                        for (int tileY = 0; tileY < 3; tileY++) {
                            graphics.fillRect(16 * row + 64 * tileX, 16 * column + 64 * tileY, 16, 16);
                        }
                    }
                }
            }
        }
    }
}
