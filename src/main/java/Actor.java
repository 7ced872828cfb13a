/*
 * Holds one world object and, in static fields, the whole shared game state: the player's stats,
 * phase, inventory, equipment and the item, drop and AI tables. loadActors reads the actors from a
 * stream, picks the player and stores the effect and projectile templates that spawn and
 * spawnPickup later reuse or clone. Each tick updateState hands an actor to its kind's update
 * method, move applies its 8.8 fixed-point speeds and draw renders it. For the player, updateHero
 * reads input and asks changePhase for new states, which lets a change through only from allowed
 * phases and then calls setState. checkCollisions links the two sides of combat: calcDamage,
 * rewardKill, rollDrop and spawnPickup on hits dealt, and takeDamage on hits received, with
 * addItem, useItem and recalcStats keeping the inventory and stats in step.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Selects behaviour, since updateState, draw, loadActors, cloneActor and the collision code
	 * all switch on it. In the shown code 0 is the player, 1 runs updateBoss, 2 and 7 to 13 run
	 * updateMonster, 14 and 15 run updateSummon, 16 is a pickup, and 3 to 6 and 28 to 33 are
	 * effects and projectiles whose templates sit in static fields.
	 */
	public int kind;
	public Animation animation;
	/**
	 * Row of animation.frames being played. setState keeps the player's value equal to phase, and
	 * most enemy logic reads it as the enemy's current state.
	 */
	public int animState;
	/**
	 * When false the animation stops on its last entry instead of wrapping back to entry 0;
	 * animDone is set in both cases.
	 */
	public boolean loop = true;
	/**
	 * Set by advanceFrame once the last entry's time is used up, and cleared only by setAnimation,
	 * so with loop set it stays true on later passes too.
	 */
	public boolean animDone;
	/**
	 * frameIndex is the position in the current row, frameValue the low 10 bits of that entry (the
	 * value handed to Animation.draw), and frameTick the ticks already spent on the entry.
	 */
	public int frameIndex;
	public int frameValue;
	public int frameTick;
	/**
	 * Direction flag whose meaning differs between the player and every other actor. move
	 * subtracts speedX from the player's X when it is set, but adds speedX to any other actor's X.
	 * Enemy code therefore sets it to player.posX > posX to face the player, and an enemy whose
	 * flag equals the player's is facing the player when the player faces it.
	 */
	public boolean facingLeft;
	public boolean mirrored;
	/**
	 * Inactive actors stay in actors and are candidates for reuse: findActor with its flag set
	 * hands them back to spawn and spawnPickup.
	 */
	public boolean active;
	/**
	 * Recomputed by move: true when the hit box overlaps the 128 by 116 view placed at cameraX,
	 * cameraY.
	 */
	public boolean onScreen;
	/**
	 * The animState in force before setAnimation last restarted the animation.
	 */
	public int prevState;
	public int variant;
	/**
	 * Set by the chase methods once the player came within chaseRange on its lane. While set, an
	 * enemy that has lost the player idles in state 1 until actionTimer runs out instead of
	 * wandering.
	 */
	public boolean engaged = false;
	/**
	 * While set, updateState runs only updateWaiting, which walks the actor to GameCanvas.targetX
	 * or waits for its animation to end and then clears this flag.
	 */
	public boolean stunned = false;
	/**
	 * posX and posY are whole pixels, while speedX and speedY carry 8 fractional bits, so a speed
	 * of 256 moves one pixel per tick. Landing sets posY to laneY of the lane.
	 */
	public int posX;
	public int posY;
	public int speedX;
	public int speedY;
	public static byte storyProgress = 0;
	/**
	 * -1 means no spawn point is stored. loadActors records the first player it places when this
	 * is -1, and resetLevel moves the player back there and clears it.
	 */
	public static int spawnX = -1;
	public static int spawnY = -1;
	public static int spawnLane = 1;
	/**
	 * Number of occupied inventory records. addItem refuses a new record at 30 unless forced and
	 * counts only records it newly fills; each removal path counts down when a record's count
	 * reaches 0.
	 */
	public static short itemCount = 0;
	/**
	 * Inventory record index of the save crystal being used, stored by useItem just before it
	 * opens scene 11.
	 */
	public static int saveItemSlot = -1;
	/**
	 * The enemy group now in play. Actors whose groupId is neither -1 nor this value are not
	 * moved, updated or collided with; a kind 23 trigger in state 1 can raise it.
	 */
	public static int currentGroup = 0;
	/**
	 * Set by checkCollisions when a phase 11 hit lands, and read by updateHero on its next tick.
	 */
	public static boolean recoiling = false;
	/**
	 * Set with each lane change request and cleared when the phase 8 animation ends.
	 */
	public static boolean laneChanging = false;
	/**
	 * Picks the chain chooseAttack runs: phases 18 to 21 when set, 24 to 26 otherwise. Key 256
	 * sets it while holding on the ground; a lapsed combo or the end of phase 21 clears it.
	 */
	public static boolean casterChain = false;
	/**
	 * True from the key 2048 press that spawns the kind 3 caster until updateCaster sees that
	 * animation end. Direction keys pressed during the hold only store pendingCommand.
	 */
	public static boolean holding = false;
	/**
	 * -1 means nothing queued. updateCaster runs 0, 1 and 2 as phases 16, 17 and 15 when stamina
	 * covers stats rows 5, 6 and 4.
	 */
	public static int pendingCommand = -1;
	public static boolean tutorialMode = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean hintsEnabled = true;
	public static boolean autoSave = true;
	public static boolean showDamage = true;
	public static boolean mirrorMode = false;
	/**
	 * loadActors sets it true, then false when a fresh load has an active actor of kind 2 or 7 to
	 * 14, or any kind 15 actor.
	 */
	public static boolean canAdvance = false;
	/**
	 * Lowers kill healing to 40%, adds stamina regeneration in updateHero, raises base defense and
	 * magic stats in recalcStats, and stops enemies turning after hitsToFlip hits.
	 */
	public static boolean hardMode = false;
	/**
	 * The player's state number. changePhase decides which moves the current phase allows,
	 * updateHero, clampToTerrain and checkCollisions test it throughout, and setState, the only
	 * place in this class that assigns it, keeps player.animState equal to it.
	 */
	public static int phase = 0;
	public static int phaseTimer = 0;
	/**
	 * Stored right after clampToTerrain in updateHero, so during the next clampToTerrain it still
	 * holds the position from before the last move; the landing test compares heroY with the new
	 * posY.
	 */
	public static int heroX = 0;
	public static int heroY = 0;
	/**
	 * Output of computeArc, read right after the call by queueAction and by the launch cases of
	 * checkCollisions.
	 */
	public static int arcSpeedX = 0;
	public static int arcSpeedY = 0;
	/**
	 * Ticks in which pressing away from the facing starts a block. alertFrom opens it at 12,
	 * updateHero counts it down, and phase 5 ends when it reaches 0.
	 */
	public static int blockWindow = 0;
	/**
	 * Frame of the last buffered attack or block press. changePhase(2) runs pendingPhase (23 for
	 * the next attack, 5 for a block) when an attack ends within 2 frames of it.
	 */
	public static long pendingFrame;
	public static int pendingPhase;
	/**
	 * Frame of the last hit that advanced the chain; chooseAttack drops the chain once 8 frames
	 * pass without one.
	 */
	public static long lastHitFrame = 0;
	/**
	 * Falling actors add gravity << 8 to speedY, so 512 per tick, which is 2 px per tick faster
	 * each tick. A finished lane change also places the player gravity << 2 = 8 px above the lane.
	 */
	public static int gravity = 2;
	/**
	 * Step within the current attack chain, added to 24 or 18 by chooseAttack. A swing that hits
	 * raises it once, and the finishers 21 and 26 reset it.
	 */
	public static int comboCount = 0;
	/**
	 * Player hit points, kept within 0 to maxHp; reaching 0 in takeDamage starts phase 4.
	 */
	public static int hp = 110;
	public static int maxHp = 110;
	public static int stamina = 110;
	public static int maxStamina = 210;
	/**
	 * Experience toward the next level; checkLevelUp puts it back to 0 when a level is gained.
	 */
	public static int exp = 0;
	/**
	 * 500n + 100n² for n = level + 1, computed in recalcStats; at level 1 this is 1400.
	 */
	public static int expNeeded = 0;
	/**
	 * Bounds passed to randomRange by calcDamage, rebuilt by recalcStats from level, weapon and
	 * bonusAtk.
	 */
	public static int atkMin = 10;
	public static int atkMax = 10;
	/**
	 * Permanent bonuses from consumables (itemDef columns 4 and 5), added on top by recalcStats.
	 */
	public static int bonusAtk = 0;
	public static int defense = 0;
	public static int bonusDef = 0;
	public static int magicAttack = 10;
	public static int magicDefense = 0;
	/**
	 * Hits landed without a break, capped at 99. comboTimer gives 20 ticks to land the next one;
	 * when it runs out updateHero clears the count and ends power mode. calcDamage doubles every
	 * fifth hit.
	 */
	public static int comboHits = 0;
	public static int comboTimer = 0;
	/**
	 * Ticks the player stays stunned after a kind 14 hit; while positive updateHero reads no
	 * input.
	 */
	public static int stunTimer = 0;
	/**
	 * Successful blocks since the last hit taken; at 5 updateHero opens powerWindow.
	 */
	public static int blockCount = 0;
	/**
	 * Entered by landing a hit while powerWindow is open. Skills cost no stamina, hit enemies get
	 * counterArmed, and hitsToFlip turning is off. Taking damage, blocking, the finisher 26, a
	 * kill or a lapsed combo ends it.
	 */
	public static boolean powerMode = false;
	/**
	 * A 20-tick window opened by 5 blocks or by the 15th combo hit, counted down in updateHero.
	 */
	public static int powerWindow = 0;
	public static int level = 1;
	/**
	 * Five (item id, sub-kind) pairs. Armour goes to index itemDef column 2 times 2 and weapons to
	 * index 8; recalcStats and useItem treat a negative id as an empty pair.
	 */
	public static byte[] equipSlots = new byte[10];
	/**
	 * 50 records of three bytes: item id (-1 when empty), count and sub-kind. Record number s
	 * occupies bytes 3s to 3s + 2.
	 */
	public static byte[] inventory = new byte[150];
	/**
	 * Phase 7 progress for the player: 3072 per tick until 28160, which ends the dash on its tenth
	 * tick.
	 */
	public int waitTimer = 0;
	/**
	 * Only solid actors of kind 16 or below get gravity, and only solid actors are held at the
	 * scroll limits. A thrown enemy is made non-solid for the flight and solid again when it
	 * stops.
	 */
	public boolean solid = true;
	/**
	 * For the player: while positive, damageToPlayer returns 0 and takeDamage skips knockback.
	 * loadActors starts it at 50 and a successful block sets 15.
	 */
	public int knockTimer = 0;
	/**
	 * Decremented every tick by updateState, so it goes below 0. While positive draw skips even
	 * frames to make the actor blink and contact damage is ignored; takeDamage sets 15.
	 */
	public int guardTimer = 0;
	/**
	 * Ticks left to show lastDamage above the actor; each hit sets 5.
	 */
	public int hitFlash = 0;
	public boolean critical = false;
	public int lastDamage = 0;
	/**
	 * Hits taken since the last turn. When it reaches hitsToFlip outside hardMode and power mode,
	 * checkCollisions turns the enemy to the player and it counterattacks.
	 */
	public int strikeCount = 0;
	public boolean marked = false;
	/**
	 * Index into laneY. Only floor tiles whose value equals this lane hold the actor up.
	 */
	public int lane = 4;
	/**
	 * Cleared by a lane change and set again on a tick in phase 1, 2 or 10, so one tap gives one
	 * lane change.
	 */
	public boolean canChangeLane = true;
	/**
	 * Set on an enemy hit during power mode. While set the chase methods and updateBoss start no
	 * attacks; updateMonster and updateBoss clear it once power mode ends.
	 */
	public boolean counterArmed = false;
	/**
	 * Hit-stop: some hits set 2 on both the player and the enemy. It pauses advanceFrame, and
	 * updateHero, updateMonster, updateSummon and updateBoss only count it down.
	 */
	public int freezeTimer = 0;
	public int hpCurrent;
	public int hpFull;
	public int attackRange;
	/**
	 * Shifted left by 8 when loaded, so it is already in speed units.
	 */
	public int walkSpeed;
	/**
	 * sightRange is the horizontal distance within which the enemy reacts at all; chaseRange is
	 * the closer reach at which it attacks.
	 */
	public int sightRange;
	public int moveSpeed;
	public int chaseRange;
	/**
	 * Ticks between attack decisions, copied into actionTimer when an attack starts.
	 */
	public int thinkDelay;
	/**
	 * 0, 1 and 2 select chaseClose, chaseFar and chaseMid in updateMonster.
	 */
	public int aiMode;
	public int hitsToFlip;
	public int contactDamage;
	public int expValue;
	/**
	 * 1 and 2 let updateMonster teleport (state 11) toward a player in a nearby lane; 2 also
	 * reacts to a player two lanes away. In the chase methods 0 approaches only on the player's
	 * lane.
	 */
	public int aiGroup;
	/**
	 * -1 for actors always in play; any other value is the currentGroup in which this actor acts.
	 */
	public int groupId = -1;
	/**
	 * Passed to rollDrop as the tier, picking one of the three dropTable rows of the actor's kind.
	 */
	public int dropId = 0;
	public int[] summonIds = new int[6];
	/**
	 * Script id for kinds 18, 19, 23 and 26, passed to ResourceStore.loadScript.
	 */
	public int itemId = -1;
	/**
	 * Set when the one extra jump allowed in the air is used. changePhase(0) and changePhase(2)
	 * clear it again.
	 */
	public static boolean airJumpUsed = false;
	/**
	 * Ticks spent in phases 1 and 10, reset in phase 2 and at the end of a lane change. A lane
	 * change ending with 5 or more air ticks is handled differently.
	 */
	public static int airTicks = 0;
	public boolean airborne = false;
	public int throwDistance = 0;
	/**
	 * Records which launch hit the enemy: 2 from phase 15, 0 from phase 16, 1 from phase 17.
	 */
	public int attackKind = -1;
	public boolean moving = false;
	/**
	 * Kind 14 only: while set, retreatTimer counts down and the actor is removed when it reaches
	 * 0.
	 */
	public boolean retreating = false;
	public int retreatTimer = 0;
	public int timerA2 = 0;
	public int timerB = 0;
	public int cooldownB = 0;
	/**
	 * In updateBoss, how many of the four health thresholds have already released summons.
	 */
	public int phaseIndex = 0;
	/**
	 * Per-actor countdown: attack cooldown for enemies, display ticks for the hint, warning, sign
	 * and chest actors.
	 */
	public int actionTimer = 0;
	/**
	 * Kind 13: the player point stored when an attack starts, used for the kind 32 strike and for
	 * the lines draw shows.
	 */
	public int targetX;
	public int targetY;
	/**
	 * patrol's current segment and the ticks already spent in it.
	 */
	public int pathIndex = 0;
	public int pathStep = 0;
	/**
	 * Position in actors; summonIds refer to actors by this value.
	 */
	public int index;
	/**
	 * Hit box corners relative to posX and posY; loadActors stores the file's absolute values
	 * minus the position.
	 */
	public int hitX1;
	public int hitY1;
	public int hitX2;
	public int hitY2;
	/**
	 * Data shorts that follow the kind-specific fields of the record. Their meaning depends on the
	 * kind: a patrol path, a trigger's scroll limits and group, a pickup's sub-kind, the damage of
	 * a strike or roller, or a boss volley count.
	 */
	public short[] params;
	public short[] spriteData;
	/**
	 * Every loaded and cloned actor, at its index; actorCount entries are in use and spare room is
	 * kept for clones.
	 */
	public static Actor[] actors;
	public static int actorCount;
	/**
	 * Scanned up to liveCount by checkCollisions and pickNearestTarget.
	 */
	public static Actor[] liveActors;
	public static int liveCount;
	/**
	 * The kind 0 actor chosen by loadActors; most static methods act on it.
	 */
	public static Actor player;
	public static Actor boss;
	/**
	 * The kind 24 actor loaded in state 0; enableChest shows it.
	 */
	public static Actor treasure;
	public static Actor warning;
	public static Actor hintIcon;
	public static Actor stunMark;
	public static Actor itemIcon;
	public static Actor pickup;
	/**
	 * caster and the effect and projectile fields below are templates: spawn clones them when no
	 * inactive actor of their kind is free.
	 */
	public static Actor caster;
	public static Actor hitEffect;
	public static Actor healEffect;
	public static Actor actionEffect;
	public static Actor blockEffect;
	public static Actor deathEffect;
	public static Actor teleportEffect;
	public static Actor strike;
	public static Actor roller;
	public static Actor powerIndicator;
	public static Actor targetMarker;
	/**
	 * Enemy most recently hit or chosen by pickNearestTarget; cleared on its death and by
	 * resetLevel.
	 */
	public static Actor target;
	/**
	 * When set, move carries the player along with this actor's speeds; clampToTerrain clears it.
	 */
	public static Actor exitGate;
	public static Actor[] slots = new Actor[5];
	/**
	 * Y of each lane index; posY is set to these values on landing, and the player moves between
	 * lanes 0 to 2.
	 */
	public static final int[] laneY = {104, 120, 144, 100, 150};
	public static final String[] messages = {"魔法值不足", "储存完毕", "攻击+1", "防御+1", "使用储存水晶"};
	/**
	 * Indexed by phase - 11, so its 16 rows cover phases 11 to 26.
	 */
	public static final byte[][] hitFrames = {{1, 2, 3, 4, 5, 6}, {1, 5, 6}, {1}, {1}, {1}, {2}, {2}, {1}, {2}, {1}, {2},
			{1}, {1}, {1}, {1}, {1}};
	/**
	 * Indexed by phase - 11, so skills 0 to 2 are rows 0 to 2. Columns: forward reach of the
	 * attack box, upward reach (downward for phase 13, whose -20 reaches 20 px lower), stamina
	 * cost, and the damage percent calcDamage uses for phases 11 to 13 and 18 to 21. Row 2 makes
	 * phase 13 cost 40 stamina and deal 250% of the roll.
	 */
	public static final short[][] stats = {{5, 5, 45, 80}, {25, 20, 55, 100}, {25, -20, 40, 250}, {5, 10, 20, 0},
			{25, 40, 25, 50}, {35, 10, 25, 50}, {30, 0, 25, 100}, {30, 10, 10, 40}, {30, 10, 10, 40}, {30, 0, 15, 80},
			{30, 10, 25, 140}, {20, 10, 0, 10}, {30, 10, 0, 0}, {20, 10, 0, 60}, {20, 0, 0, 60}, {25, 10, 0, 100}};
	public static final byte[] zeroBytes = {0, 0, 0};
	public static final byte[][] emptyTable = new byte[0][];
	public static final String[][] questText = {{"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"},
			{"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"},
			{"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"}};
	/**
	 * Cumulative percents for the sub-kind of dropped equipment: a roll of 1 to 75 gives 0, 76 to
	 * 90 gives 1, 91 to 98 gives 2 and 99 to 100 gives 3.
	 */
	public static final byte[] dropRates = {75, 90, 98, 100};
	public static final String[][] equipText = {{"\u7cbe\u94a2\u5251",
			"\u81f4\u547d\u51e0\u738710%|\u611f\u89c9\u5f88\u666e\u901a", "\u653b\u51fb:65-95",
			"\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a020",
			"\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a030",
			"\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a040"},
			{"\u53cc\u5203\u5251", "\u81f4\u547d\u51e0\u738710%|\u975e\u5e38\u950b\u5229", "\u653b\u51fb:75-125",
			"\u653b\u51fb:75-125|\u653b\u51fb\u4e0a\u9650\u589e\u52a030",
			"\u653b\u51fb:75-125|\u653b\u51fb\u4e0a\u9650\u589e\u52a040",
			"\u653b\u51fb:75-125|\u653b\u51fb\u4e0a\u9650\u589e\u52a050"},
			{"\u5341\u5b57\u519b", "\u81f4\u547d\u51e0\u73878%|\u5236\u4f5c\u7cbe\u826f", "\u653b\u51fb:85-155",
			"\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a040",
			"\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a050",
			"\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a060"},
			{"\u52c7\u58eb\u4e4b\u5203", "\u81f4\u547d\u51e0\u73878%|\u4ee3\u8868\u7740\u52c7\u6c14",
			"\u653b\u51fb:90-190", "\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a050",
			"\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a060",
			"\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a070"},
			{"\u5b88\u62a4\u4e4b\u5203", "\u81f4\u547d\u51e0\u73876%|\u5c5e\u4e8e\u4e00\u4e2a\u9a91\u58eb",
			"\u653b\u51fb:90-240", "\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a060",
			"\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a070",
			"\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a080"},
			{"\u65a9\u9b54\u8005", "\u81f4\u547d\u51e0\u73876%|\u5c60\u9b54\u5229\u5668", "\u653b\u51fb:95-285",
			"\u653b\u51fb:95-285|\u653b\u51fb\u4e0a\u9650\u589e\u52a070",
			"\u653b\u51fb:95-285|\u653b\u51fb\u4e0a\u9650\u589e\u52a080",
			"\u653b\u51fb:95-285|\u653b\u51fb\u4e0a\u9650\u589e\u52a090"},
			{"\u6b7b\u4ea1\u6267\u884c",
			"\u81f4\u547d\u51e0\u73874%|\u9ed1\u6697\u7684\u5149\u8292\u5305\u88f9\u7740\u8fd9\u628a\u6b66\u5668",
			"\u653b\u51fb:95-335", "\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a080",
			"\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a090",
			"\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100"},
			{"\u751f\u547d\u542f\u793a",
			"\u81f4\u547d\u51e0\u73874%|\u767d\u8272\u7684\u5149\u8292\u5305\u88f9\u7740\u8fd9\u628a\u6b66\u5668",
			"\u653b\u51fb:250-250", "\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a090",
			"\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100",
			"\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a0110"},
			{"\u5c60\u622e",
			"\u81f4\u547d\u51e0\u73872%|\u771f\u6b63\u7684\u5c60\u6740\u5de5\u5177\u770b\u4e00\u773c\u4fbf\u4ee4\u4eba\u80c6\u5bd2",
			"\u653b\u51fb:130-440", "\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100",
			"\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0110",
			"\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0120"},
			{"\u601c\u60af\u8005\u7684\u54c0\u4f24",
			"\u81f4\u547d\u51e0\u73872%|\u5de8\u5927\u7684\u5a01\u529b\u4f7f\u62e5\u6709\u5b83\u7684\u4eba\u4e3a\u81ea\u5df1\u7684\u654c\u4eba\u611f\u5230\u60b2\u54c0",
			"\u653b\u51fb:70-700", "\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0110",
			"\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0120",
			"\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0130"},
			{"\u4f17\u795e\u7684\u6743\u5229",
			"\u81f4\u547d\u51e0\u73872%|\u5929\u795e\u7684\u6743\u4ed7\u5e7b\u5316\u800c\u6210", "\u653b\u51fb:130-700",
			"\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0120",
			"\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0130",
			"\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0140"},
			{"\u76ae\u624b\u5957", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
			"\u9632\u5fa110|\u9b54\u653b+10", "\u9632\u5fa110|\u9b54\u653b+15", "\u9632\u5fa110|\u9b54\u653b+30"},
			{"\u9576\u9489\u624b\u5957", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
			"\u9632\u5fa120", "\u9632\u5fa120|\u9b54\u653b+20", "\u9632\u5fa120|\u9b54\u653b+25",
			"\u9632\u5fa120|\u9b54\u653b+50"},
			{"\u6d77\u86c7\u624b\u5957", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
			"\u9632\u5fa130", "\u9632\u5fa130|\u9b54\u653b+30", "\u9632\u5fa130|\u9b54\u653b+35",
			"\u9632\u5fa130|\u9b54\u653b+70"},
			{"\u9501\u94fe\u624b\u5957", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
			"\u9632\u5fa140", "\u9632\u5fa140|\u9b54\u653b+40", "\u9632\u5fa140|\u9b54\u653b+45",
			"\u9632\u5fa140|\u9b54\u653b+90"},
			{"\u94a2\u94c1\u624b\u5957", "\u7cbe\u94a2\u6253\u9020\u9632\u5fa1\u529b\u5f88\u9ad8", "\u9632\u5fa150",
			"\u9632\u5fa150|\u9b54\u653b+50", "\u9632\u5fa150|\u9b54\u653b+55", "\u9632\u5fa150|\u9b54\u653b+110"},
			{"\u9ed1\u94c1\u624b\u5957",
			"\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa160",
			"\u9632\u5fa160|\u9b54\u653b+60", "\u9632\u5fa160|\u9b54\u653b+65", "\u9632\u5fa160|\u9b54\u653b+130"},
			{"\u6c34\u6676\u624b\u5957", "\u62e5\u6709\u5b83\u4f3c\u4e4e\u62e5\u6709\u4e86\u4e16\u754c",
			"\u9632\u5fa170", "\u9632\u5fa170|\u9b54\u653b+70", "\u9632\u5fa170|\u9b54\u653b+75",
			"\u9632\u5fa170|\u9b54\u653b+150"},
			{"\u653b\u51fb\u6c34\u6676", "\u63d0\u9ad8\u81ea\u8eab\u653b\u51fb\u529b1\u70b9"},
			{"\u9632\u5fa1\u6c34\u6676", "\u63d0\u9ad8\u81ea\u8eab\u9632\u5fa1\u529b1\u70b9"},
			{"\u76ae\u9774", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
			"\u9632\u5fa110|\u9b54\u9632+10", "\u9632\u5fa110|\u9b54\u9632+15", "\u9632\u5fa110|\u9b54\u9632+30"},
			{"\u9576\u9489\u76ae\u9774", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
			"\u9632\u5fa120", "\u9632\u5fa120|\u9b54\u9632+20", "\u9632\u5fa120|\u9b54\u9632+25",
			"\u9632\u5fa120|\u9b54\u9632+50"},
			{"\u6d77\u86c7\u76ae\u9774", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
			"\u9632\u5fa130", "\u9632\u5fa130|\u9b54\u9632+30", "\u9632\u5fa130|\u9b54\u9632+35",
			"\u9632\u5fa130|\u9b54\u9632+70"},
			{"\u9501\u94fe\u957f\u9774", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
			"\u9632\u5fa140", "\u9632\u5fa140|\u9b54\u9632+40", "\u9632\u5fa140|\u9b54\u9632+45",
			"\u9632\u5fa140|\u9b54\u9632+90"},
			{"\u94a2\u94c1\u80eb\u7532", "\u7cbe\u94a2\u6253\u9020\u9632\u5fa1\u529b\u5f88\u9ad8", "\u9632\u5fa150",
			"\u9632\u5fa150|\u9b54\u9632+50", "\u9632\u5fa150|\u9b54\u9632+55", "\u9632\u5fa150|\u9b54\u9632+110"},
			{"\u9ed1\u94c1\u957f\u9774",
			"\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa160",
			"\u9632\u5fa160|\u9b54\u9632+60", "\u9632\u5fa160|\u9b54\u9632+65", "\u9632\u5fa160|\u9b54\u9632+130"},
			{"\u6c34\u6676\u80eb\u7532", "\u62e5\u6709\u5b83\u4f3c\u4e4e\u62e5\u6709\u4e86\u4e16\u754c",
			"\u9632\u5fa170", "\u9632\u5fa170|\u9b54\u9632+70", "\u9632\u5fa170|\u9b54\u9632+75",
			"\u9632\u5fa170|\u9b54\u9632+150"},
			{"\u76ae\u7532", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
			"\u9632\u5fa110|\u9632\u5fa1+10", "\u9632\u5fa110|\u9632\u5fa1+15", "\u9632\u5fa110|\u9632\u5fa1+30"},
			{"\u9576\u9489\u76ae\u7532", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
			"\u9632\u5fa150", "\u9632\u5fa150|\u9632\u5fa1+20", "\u9632\u5fa150|\u9632\u5fa1+25",
			"\u9632\u5fa150|\u9632\u5fa1+50"},
			{"\u6d77\u86c7\u76ae\u7532", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
			"\u9632\u5fa170", "\u9632\u5fa170|\u9632\u5fa1+30", "\u9632\u5fa170|\u9632\u5fa1+35",
			"\u9632\u5fa170|\u9632\u5fa1+70"},
			{"\u9501\u94fe\u7532", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
			"\u9632\u5fa190", "\u9632\u5fa190|\u9632\u5fa1+40", "\u9632\u5fa190|\u9632\u5fa1+45",
			"\u9632\u5fa190|\u9632\u5fa1+90"},
			{"\u94a2\u94c1\u7532", "\u7cbe\u94a2\u6253\u9020\u9632\u5fa1\u529b\u5f88\u9ad8", "\u9632\u5fa1110",
			"\u9632\u5fa1110|\u9632\u5fa1+50", "\u9632\u5fa1110|\u9632\u5fa1+55", "\u9632\u5fa1110|\u9632\u5fa1+110"},
			{"\u9ed1\u94c1\u7532",
			"\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa1130",
			"\u9632\u5fa1130|\u9632\u5fa1+60", "\u9632\u5fa1130|\u9632\u5fa1+65", "\u9632\u5fa1130|\u9632\u5fa1+130"},
			{"\u6c34\u6676\u7532", "\u62e5\u6709\u5b83\u4f3c\u4e4e\u62e5\u6709\u4e86\u4e16\u754c", "\u9632\u5fa1150",
			"\u9632\u5fa1150|\u9632\u5fa1+70", "\u9632\u5fa1150|\u9632\u5fa1+75", "\u9632\u5fa1150|\u9632\u5fa1+150"},
			{"\u76ae\u5e3d", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
			"\u9632\u5fa110|\u751f\u547d+10", "\u9632\u5fa110|\u751f\u547d+15", "\u9632\u5fa110|\u751f\u547d+30"},
			{"\u9576\u9489\u76ae\u5e3d", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
			"\u9632\u5fa120", "\u9632\u5fa120|\u751f\u547d+20", "\u9632\u5fa120|\u751f\u547d+25",
			"\u9632\u5fa120|\u751f\u547d+50"},
			{"\u6d77\u86c7\u76ae\u5e3d", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
			"\u9632\u5fa130", "\u9632\u5fa130|\u751f\u547d+30", "\u9632\u5fa130|\u751f\u547d+35",
			"\u9632\u5fa130|\u751f\u547d+70"},
			{"\u9501\u94fe\u5934\u76d4", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
			"\u9632\u5fa140", "\u9632\u5fa140|\u751f\u547d+40", "\u9632\u5fa140|\u751f\u547d+45",
			"\u9632\u5fa140|\u751f\u547d+90"},
			{"\u94a2\u94c1\u5934\u76d4", "\u7cbe\u94a2\u6253\u9020\u9632\u5fa1\u529b\u5f88\u9ad8", "\u9632\u5fa150",
			"\u9632\u5fa150|\u751f\u547d+50", "\u9632\u5fa150|\u751f\u547d+55", "\u9632\u5fa150|\u751f\u547d+110"},
			{"\u9ed1\u94c1\u5934\u76d4",
			"\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa160",
			"\u9632\u5fa160|\u751f\u547d+60", "\u9632\u5fa160|\u751f\u547d+65", "\u9632\u5fa160|\u751f\u547d+130"},
			{"\u6c34\u6676\u5934\u76d4 ", "\u62e5\u6709\u5b83\u4f3c\u4e4e\u62e5\u6709\u4e86\u4e16\u754c",
			"\u9632\u5fa170", "\u9632\u5fa170|\u751f\u547d+70", "\u9632\u5fa170|\u751f\u547d+75",
			"\u9632\u5fa170|\u751f\u547d+150"},
			{"\u5b58\u50a8\u6c34\u6676 ", "\u6563\u53d1\u7740\u795e\u79d8\u7684\u5149\u8292",
			"\u4f7f\u7528\u50a8\u5b58\u8fdb\u5ea6\u5e76\u4e14\u6062\u590d\u751f\u547d",
			"\u4f7f\u7528\u50a8\u5b58\u8fdb\u5ea6\u5e76\u4e14\u6062\u590d\u751f\u547d",
			"\u4f7f\u7528\u50a8\u5b58\u8fdb\u5ea6\u5e76\u4e14\u6062\u590d\u751f\u547d",
			"\u4f7f\u7528\u50a8\u5b58\u8fdb\u5ea6\u5e76\u4e14\u6062\u590d\u751f\u547d"}};
	/**
	 * One row per item id. Column 0 is the type: 0 consumable (columns 2-5 add to hp, stamina,
	 * bonusAtk and bonusDef), 2 armour, 3 weapon, 5 save crystal. For armour, column 2 picks the
	 * equip slot and columns 3-7 add to maxHp, maxStamina, defense, magicAttack and magicDefense.
	 * Column 8 names which of those stats (2 to 6) also gets itemDef[id][9 + subKind]. For
	 * weapons, columns 2-3 are the attack bounds, and columns 4+2s and 5+2s add to them for
	 * sub-kind s. Column 12 is the critical-hit percent and column 13 is read by chooseAttack.
	 */
	public static final short[][] itemDef = {{3, 100, 65, 95, 0, 0, 0, 20, 0, 30, 0, 40, 10, 5},
			{3, 100, 75, 125, 0, 0, 0, 30, 0, 40, 0, 50, 10, 10}, {3, 100, 85, 155, 0, 0, 0, 40, 0, 50, 0, 60, 8, 15},
			{3, 100, 90, 190, 0, 0, 0, 50, 0, 60, 0, 70, 8, 20}, {3, 100, 90, 240, 0, 0, 0, 60, 0, 70, 0, 80, 6, 25},
			{3, 100, 95, 285, 0, 0, 0, 70, 0, 80, 0, 90, 6, 30}, {3, 100, 95, 335, 0, 0, 0, 80, 0, 90, 0, 100, 4, 35},
			{3, 100, 250, 250, 0, 0, 0, 90, 0, 100, 0, 110, 4, 40},
			{3, 100, 130, 440, 0, 0, 0, 100, 0, 110, 0, 120, 2, 45},
			{3, 100, 70, 700, 0, 0, 110, 0, 120, 0, 130, 0, 2, 50},
			{3, 100, 130, 700, 0, 0, 0, 120, 0, 130, 0, 140, 2, 55}, {2, 100, 2, 0, 0, 10, 0, 0, 7, 0, 10, 15, 30},
			{2, 100, 2, 0, 0, 20, 0, 0, 7, 0, 20, 25, 50}, {2, 100, 2, 0, 0, 30, 0, 0, 7, 0, 30, 35, 70},
			{2, 100, 2, 0, 0, 40, 0, 0, 7, 0, 40, 45, 90}, {2, 100, 2, 0, 0, 50, 0, 0, 7, 0, 50, 55, 110},
			{2, 100, 2, 0, 0, 60, 0, 0, 7, 0, 60, 65, 130}, {2, 100, 2, 0, 0, 70, 0, 0, 7, 0, 70, 75, 150},
			{0, 100, 0, 0, 1, 0}, {0, 100, 0, 0, 0, 1}, {2, 100, 3, 0, 0, 10, 0, 0, 8, 0, 10, 15, 30},
			{2, 100, 3, 0, 0, 20, 0, 0, 8, 0, 20, 25, 50}, {2, 100, 3, 0, 0, 30, 0, 0, 8, 0, 30, 35, 70},
			{2, 100, 3, 0, 0, 40, 0, 0, 8, 0, 40, 45, 90}, {2, 100, 3, 0, 0, 50, 0, 0, 8, 0, 50, 55, 110},
			{2, 100, 3, 0, 0, 60, 0, 0, 8, 0, 60, 65, 130}, {2, 100, 3, 0, 0, 70, 0, 0, 8, 0, 70, 75, 150},
			{2, 100, 1, 0, 0, 30, 0, 0, 6, 0, 10, 15, 30}, {2, 100, 1, 0, 0, 50, 0, 0, 6, 0, 20, 25, 50},
			{2, 100, 1, 0, 0, 70, 0, 0, 6, 0, 30, 35, 70}, {2, 100, 1, 0, 0, 90, 0, 0, 6, 0, 40, 45, 90},
			{2, 100, 1, 0, 0, 110, 0, 0, 6, 0, 50, 55, 110}, {2, 100, 1, 0, 0, 130, 0, 0, 6, 0, 60, 65, 130},
			{2, 100, 1, 0, 0, 150, 0, 0, 6, 0, 70, 75, 150}, {2, 100, 0, 0, 0, 10, 0, 0, 5, 0, 10, 15, 30},
			{2, 100, 0, 0, 0, 20, 0, 0, 5, 0, 20, 25, 50}, {2, 100, 0, 0, 0, 30, 0, 0, 5, 0, 30, 35, 70},
			{2, 100, 0, 0, 0, 40, 0, 0, 5, 0, 40, 45, 90}, {2, 100, 0, 0, 0, 50, 0, 0, 5, 0, 50, 55, 110},
			{2, 100, 0, 0, 0, 60, 0, 0, 5, 0, 60, 65, 130}, {2, 100, 0, 0, 0, 70, 0, 0, 5, 0, 70, 75, 150}, {5, 100}};
	/**
	 * Row 0 bands armour by defense (itemDef column 5); row 1 bands weapons by maximum attack
	 * (column 3). decomposeItem takes the first threshold not below the value as tier k and yields k
	 * + 1 crystals. A value above the last threshold falls back to tier 0.
	 */
	public static final short[][] decomposeThresholds = {{5, 40, 50, 60}, {85, 150, 250, 330}};
	public static final short[] damageSteps = {42, 67, 102, 132};
	/**
	 * Only row 0 is read, by updateBoss. Columns 0 to 11 form triples of cumulative cut-offs for a
	 * roll of 0 to 99 choosing states 14, 15, 16 or approachPlayer: columns 0-2 within chaseRange,
	 * 3-5 within sightRange, 6-8 after getting up, 9-11 after a hit. Columns 12-14 give the chance
	 * in percent to repeat attacks 17, 18 and 19. With 80, 90, 100, a roll of 85 starts state 15.
	 */
	public static final byte[][] aiWeights = {{80, 90, 100, 0, 10, 20, 0, 20, 50, 0, 20, 40, 10, 0, 10},
			{50, 100, 100, 0, 0, 20, 30, 30, 50, 40, 40, 50, 10, 0, 10},
			{100, 100, 100, 0, 20, 30, 40, 60, 65, 40, 50, 50, 10, 10, 0}};
	/**
	 * Row kind * 3 + tier. Column 0 counts the (item id, cut-off) pairs that follow, and the first
	 * pair whose cut-off is at least the 1 to 100 roll is dropped. In {6, 0, 10, 11, 20, ...} a
	 * roll of 15 drops item 11; a roll above the last cut-off drops nothing, and a row of {0}
	 * never drops.
	 */
	public static final byte[][] dropTable = {{0}, {0}, {0}, {1, 11, 99}, {0}, {0},
			{6, 0, 10, 11, 20, 20, 30, 27, 40, 34, 50, 41, 60}, {6, 1, 10, 11, 20, 20, 30, 27, 40, 34, 50, 41, 60},
			{6, 2, 10, 12, 20, 21, 30, 28, 40, 35, 50, 41, 60}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {6, 0, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 26}, {6, 1, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 26},
			{6, 2, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 26}, {6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 53},
			{6, 5, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 53}, {6, 6, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 53},
			{6, 5, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 53}, {6, 6, 10, 15, 20, 24, 30, 31, 40, 38, 50, 41, 53},
			{6, 7, 10, 15, 20, 24, 30, 31, 40, 38, 50, 41, 53}, {6, 2, 10, 12, 20, 21, 30, 28, 40, 35, 50, 41, 53},
			{6, 3, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 53}, {6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 53},
			{6, 2, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 28}, {6, 3, 5, 13, 10, 22, 15, 29, 20, 36, 25, 41, 28},
			{6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55}, {6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 52},
			{6, 5, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 52}, {6, 6, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 52},
			{6, 0, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 55}, {6, 1, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 55},
			{6, 2, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 55}, {6, 2, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 26},
			{6, 3, 5, 13, 10, 22, 15, 29, 20, 36, 25, 41, 26}, {6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 26}};

	/**
	 * Reads a count and then one record per actor. Without append the arrays are rebuilt and
	 * indices start at 0; with append the records go after the current actorCount, which must
	 * leave room in actors for them.
	 */
	public static void loadActors(DataInputStream stream, boolean append) throws Exception {
        int count = stream.readUnsignedShort();
        if (!append) {
            // 30 spare entries leave room for clones before cloneActor has to grow actors.
            actorCount = count;
            actors = new Actor[actorCount + 30];
            liveActors = new Actor[actorCount + 30];
        }
        canAdvance = true;
        for (int i = append ? actorCount : 0; i < (append ? actorCount : 0) + count; i++) {
            // dataSize counts the bytes of the record after this short: a 16-byte header (kind,
            // state, flags, one skipped byte and six shorts) and then the data shorts. A dataSize
            // of 20 gives 2 data shorts.
            short dataSize = stream.readShort();
            int segments = (dataSize - 16) / 2;
            int typeId = stream.readUnsignedByte();
            Actor actor = new Actor();
            actors[i] = actor;
            actor.index = i;
            actor.kind = typeId;
            actor.animState = stream.readUnsignedByte();
            int flags = stream.readUnsignedByte();
            // Flag bits: 1 is facingLeft, 2 mirrored and 8 active.
            actor.facingLeft = (flags & 1) != 0;
            actor.mirrored = (flags & 2) != 0;
            actor.active = (flags & 8) != 0;
            stream.skipBytes(1);
            actor.posX = stream.readShort();
            actor.posY = stream.readShort();
            // The file stores absolute box corners; subtracting the position makes the box move
            // with the actor.
            actor.hitX1 = stream.readShort() - actor.posX;
            actor.hitY1 = stream.readShort() - actor.posY;
            actor.hitX2 = stream.readShort() - actor.posX;
            actor.hitY2 = stream.readShort() - actor.posY;
            // With no data shorts, params stays null. cloneActor, wander and the strike/roller
            // setup below all read params, so those actors need at least one data short.
            if (segments != 0) {
                // The kind picks the record layout: lane then params; the fixed enemy shorts then
                // params; lane and itemId then params; itemId then params; or params alone.
                switch (actor.kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 22:
                    case 25:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        actor.lane = stream.readShort();
                        actor.params = new short[segments - 1];
                        for (int j = 0; j < segments - 1; j++) {
                            actor.params[j] = stream.readShort();
                        }
                        break;
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Enemy layout: 15 stat shorts and 6 summon ids, 21 shorts in all, with
                        // any rest going to params.
                        actor.hpCurrent = stream.readShort();
                        actor.hpFull = actor.hpCurrent;
                        actor.attackRange = stream.readShort();
                        actor.walkSpeed = stream.readShort() << 8;
                        actor.sightRange = stream.readShort();
                        actor.moveSpeed = stream.readShort();
                        actor.chaseRange = stream.readShort();
                        actor.thinkDelay = stream.readShort();
                        actor.aiMode = stream.readShort();
                        actor.hitsToFlip = stream.readShort();
                        actor.contactDamage = stream.readShort();
                        actor.expValue = stream.readShort();
                        actor.dropId = stream.readShort();
                        actor.groupId = stream.readShort();
                        actor.lane = stream.readShort();
                        actor.aiGroup = stream.readShort();
                        for (int j = 0; j < 6; j++) {
                            // Actor indices that releaseSummons brings in; -1 matches no actor and
                            // leaves the slot unused.
                            actor.summonIds[j] = stream.readShort();
                        }
                        actor.params = new short[segments - 21];
                        for (int j = 0; j < segments - 21; j++) {
                            actor.params[j] = stream.readShort();
                        }
                        break;
                    case 18:
                    case 19:
                    case 24:
                    case 26:
                        actor.lane = stream.readShort();
                        actor.itemId = stream.readShort();
                        actor.params = new short[segments - 2];
                        for (int j = 0; j < segments - 2; j++) {
                            actor.params[j] = stream.readShort();
                        }
                        break;
                    case 23:
                        actor.itemId = stream.readShort();
                        actor.params = new short[segments - 1];
                        for (int j = 0; j < segments - 1; j++) {
                            actor.params[j] = stream.readShort();
                        }
                        break;
                    default:
                        actor.params = new short[segments];
                        for (int j = 0; j < segments; j++) {
                            actor.params[j] = stream.readShort();
                        }
                        break;
                }
            }
            switch (typeId) {
                case 0:
                    actor.active = false;
                    // Of the kind 0 records, the one whose facingLeft flag matches the mirrorMode
                    // choice becomes the player and the others stay inactive. If several match,
                    // the last one read wins.
                    if ((mirrorMode && actor.facingLeft) || (!mirrorMode && !actor.facingLeft)) {
						player = actor;
						player.active = true;
						// While knockTimer is positive, damageToPlayer returns 0, so the player takes
						// no damage until 50 of its ticks pass.
						player.knockTimer = 50;
                        // Only set when no spawn point is stored.
                        if (spawnX == -1) {
                            spawnX = actor.posX;
                            spawnY = actor.posY;
                            spawnLane = actor.lane;
                        }
                    }
                    break;
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
				case 13:
				case 14:
					// An active enemy in a fresh load blocks advancing; appended records leave
					// canAdvance as it is.
					if (actor.active && !append) {
						canAdvance = false;
					}
					break;
				case 3:
					caster = actor;
                    caster.active = false;
                    caster.solid = false;
                    break;
                case 4:
                    actionEffect = actor;
                    actionEffect.active = false;
                    actionEffect.solid = false;
                    break;
                case 5:
                    hitEffect = actor;
                    hitEffect.active = false;
                    hitEffect.solid = false;
                    break;
                case 6:
                    powerIndicator = actor;
                    powerIndicator.active = true;
                    powerIndicator.solid = false;
                    break;
                case 15:
                    actor.solid = false;
					// A kind 15 actor blocks advancing whether or not it is active.
					canAdvance = false;
					break;
				case 16:
                    // Only the first kind 16 actor becomes the template that spawnPickup clones for
                    // pickups.
                    if (pickup == null) {
                        pickup = actor;
                        pickup.active = false;
                    }
                    break;
                case 17:
                    if (itemIcon == null) {
                        itemIcon = actor;
                        itemIcon.active = false;
                    }
                    break;
                case 20:
                    hintIcon = actor;
                    break;
                case 21:
                    stunMark = actor;
                    break;
                case 22:
					warning = actor;
					break;
				case 24:
					// Only a kind 24 actor loaded in state 0 is taken as the chest.
					if (actor.animState == 0) {
						treasure = actor;
					}
					break;
                case 25:
					boss = actor;
					break;
                case 27:
                    targetMarker = actor;
                    break;
                case 28:
                    blockEffect = actor;
                    blockEffect.active = false;
                    blockEffect.solid = false;
                    break;
                case 29:
                    healEffect = actor;
                    healEffect.active = false;
                    healEffect.solid = false;
                    break;
                case 30:
                    deathEffect = actor;
                    deathEffect.active = false;
                    deathEffect.solid = false;
                    break;
                case 31:
                    teleportEffect = actor;
                    teleportEffect.active = false;
                    teleportEffect.solid = false;
                    break;
                case 32:
                    strike = actor;
                    strike.active = false;
                    strike.solid = false;
                    // Strike and roller need at least one data short; its value becomes their
                    // contactDamage, which damageToPlayer takes before defense.
                    strike.contactDamage = strike.params[0];
                    break;
                case 33:
                    roller = actor;
                    roller.active = false;
                    roller.solid = false;
                    roller.contactDamage = roller.params[0];
                    break;
                default:
                    break;
            }
        }
        // actorCount grows only after the loop, so each appended record's index was computed from
        // the old count.
        if (append) {
            actorCount += count;
        }
    }

	/**
	 * Drops the animation, params and spriteData. Clones made by cloneActor hold the same
	 * Animation reference that this passes to release.
	 */
	public void release() {
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }
        this.params = null;
        this.spriteData = null;
    }

	/**
	 * Copies position, box, params and kind-specific stats into a new active actor appended to
	 * actors. The Animation reference is shared, while params is copied so each clone can change
	 * its own. Enemy kinds 2 and 7 to 14 start with full hp and fresh counters; kinds 32 and 33
	 * keep their contactDamage.
	 */
	public static Actor cloneActor(Actor actor) {
        Actor clone = new Actor();
        clone.kind = actor.kind;
        clone.animation = actor.animation;
        clone.animState = actor.animState;
        clone.facingLeft = actor.facingLeft;
        clone.mirrored = actor.mirrored;
        clone.active = true;
        clone.posX = actor.posX;
        clone.posY = actor.posY;
        clone.solid = actor.solid;
        switch (actor.kind) {
			case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                clone.hpFull = actor.hpFull;
                clone.hpCurrent = clone.hpFull;
                clone.actionTimer = 0;
                clone.strikeCount = 0;
                clone.phaseIndex = 0;
                clone.aiMode = actor.aiMode;
                clone.thinkDelay = actor.thinkDelay;
                clone.chaseRange = actor.chaseRange;
                clone.aiGroup = actor.aiGroup;
                clone.hitsToFlip = actor.hitsToFlip;
				clone.contactDamage = actor.contactDamage;
				clone.moveSpeed = actor.moveSpeed;
				clone.dropId = actor.dropId;
				clone.expValue = actor.expValue;
				clone.walkSpeed = actor.walkSpeed;
				clone.sightRange = actor.sightRange;
                break;
			case 32:
            case 33:
				clone.contactDamage = actor.contactDamage;
				break;
			default:
				break;
		}
		clone.hitX1 = actor.hitX1;
        clone.hitY1 = actor.hitY1;
        clone.hitX2 = actor.hitX2;
        clone.hitY2 = actor.hitY2;
        clone.params = new short[actor.params.length];
        System.arraycopy(actor.params, 0, clone.params, 0, actor.params.length);
        // When actors is full it grows by 10 entries.
        if (actors.length == actorCount) {
            Actor[] newActors = new Actor[actorCount + 10];
            System.arraycopy(actors, 0, newActors, 0, actors.length);
            actors = newActors;
        }
        clone.index = actorCount;
        actors[actorCount] = clone;
        actorCount++;
        return clone;
    }

	/**
	 * Restarts the animation in the given state and, for enemy kinds 1, 2 and 7 to 13, spawns the
	 * kind 4 effect 20 px below the box bottom. State 14 on kinds 1 and 7 to 12 also calls
	 * alertFrom so the player can block.
	 */
	public void startAction(int state, int variantValue, boolean force) {
        this.variant = variantValue;
        setAnimation(state, force);
        switch (this.kind) {
			case 1:
                if (state == 14) {
					alertFrom(this);
                }
                spawn(4, 0, this.facingLeft, false, this.posX, this.posY + this.hitY2 + 20, 0, 0, 0, this.lane);
                break;
			case 2:
            case 13:
                spawn(4, 0, this.facingLeft, false, this.posX, this.posY + this.hitY2 + 20, 0, 0, 0, this.lane);
				break;
			case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (state == 14) {
                    alertFrom(this);
                }
                spawn(4, 0, this.facingLeft, false, this.posX, this.posY + this.hitY2 + 20, 0, 0, 0, this.lane);
                break;
            default:
                break;
        }
    }

	/**
	 * Restarts only when forced or when the state differs, so calling it every tick with the same
	 * state lets the animation run on.
	 */
	public void setAnimation(int state, boolean force) {
        if (force || this.animState != state) {
            this.prevState = this.animState;
            this.animState = state;
            this.frameIndex = 0;
            this.frameValue = this.animation.frames[this.animState][0] & 0x3ff;
            this.frameTick = 0;
            this.animDone = false;
        }
    }

	/**
	 * Nothing advances while freezeTimer is positive. When the last entry's time is up, animDone
	 * is set and the index wraps to 0 if loop is set, or stays on the last entry.
	 */
	public void advanceFrame() {
        if (this.freezeTimer <= 0) {
            this.frameTick++;
            // upper bits of a frame entry hold its duration in ticks
            if (this.frameTick >= ((this.animation.frames[this.animState][this.frameIndex] & 0xffff) >> 10)) {
                this.frameIndex++;
                if (this.frameIndex >= this.animation.frames[this.animState].length) {
                    this.animDone = true;
                    if (this.loop) {
                        this.frameIndex = 0;
                    } else {
                        this.frameIndex--;
                    }
                }
                // An entry of (3 << 10) | 7 shows value 7 for 3 ticks, then the next entry
                // follows.
                this.frameValue = this.animation.frames[this.animState][this.frameIndex] & 0x3ff;
                this.frameTick = 0;
            }
        }
    }

	/**
	 * Runs only for actors of the current group or of group -1. Adds gravity for solid kinds up to
	 * 16, caps the fall, applies both speeds in 8.8 fixed point, holds solid actors at the scroll
	 * limits and updates onScreen.
	 */
	public void move() {
        if (currentGroup == this.groupId || this.groupId == -1) {
            int oldX = this.posX;
            if (this.kind <= 16 && this.solid) {
                this.speedY += gravity << 8;
            }
            if (this.speedY > 0) {
                switch (this.kind) {
					default:
                        // A fall is capped at 4096, 16 px per tick.
                        this.speedY = GameCanvas.clamp(this.speedY, -4096, 4096);
						break;
				}
			}
            // positions advance by speeds holding 8 fractional bits
            this.posY = ((this.posY << 8) + this.speedY) >> 8;
			if (this.kind == 0) {
				this.posX = ((this.posX << 8) + (this.facingLeft ? -this.speedX : this.speedX)) >> 8;
			} else {
				if (this == exitGate) {
					// The player moves with the gate by the same vertical step and by the gate's
					// speedX subtracted from X.
					player.posY = ((player.posY << 8) + this.speedY) >> 8;
					player.posX = ((player.posX << 8) + -this.speedX) >> 8;
				}
				this.posX = ((this.posX << 8) + (this.facingLeft ? this.speedX : -this.speedX)) >> 8;
			}
			if (this.solid) {
				// Other actors are stopped only when this step carries them across a limit from
				// inside, and kind 15 may leave. The player is held inside even when it was
				// already outside.
				if (this.posX <= GameCanvas.mapMinX && oldX >= GameCanvas.mapMinX && this.kind != 15) {
					this.posX = GameCanvas.mapMinX + 1;
				}
				if (this.posX >= GameCanvas.mapMaxX && oldX <= GameCanvas.mapMaxX && this.kind != 15) {
					this.posX = GameCanvas.mapMaxX - 1;
				}
				if (this.kind == 0) {
					if (this.posX <= GameCanvas.mapMinX) {
						this.posX = GameCanvas.mapMinX + 1;
					}
					if (this.posX >= GameCanvas.mapMaxX) {
						this.posX = GameCanvas.mapMaxX - 1;
					}
				}
			}

			// The view is 128 by 116 pixels, with its corner at cameraX, cameraY.
			this.onScreen = this.posX + this.hitX2 >= GameCanvas.cameraX && this.posX + this.hitX1 <= GameCanvas.cameraX + 128 && this.posY + this.hitY2 >= GameCanvas.cameraY && this.posY + this.hitY1 <= GameCanvas.cameraY + 116;
        }
    }

	/**
	 * Skips drawing on even frames while guardTimer is positive, so the actor blinks. Kind 6 draws
	 * at the fixed screen point (20, 111) whatever its position.
	 */
	public void draw(Graphics graphics, int offsetX, int offsetY) {
        if (this.guardTimer > 0 && (GameCanvas.frameCount & 1) == 0) {
            return;
        }
        int x = this.posX - offsetX;
        int y = this.posY - offsetY;
        switch (this.kind) {
			case 6:
                this.animation.draw(graphics, 20, 111, this.facingLeft, this.mirrored, this.frameValue);
                break;
			case 13:
                this.animation.draw(graphics, x, y, this.facingLeft, this.mirrored, this.frameValue);
                if (this.animState == 15) {
                    GameCanvas.graphics.setColor(255, 255, 255);
                    // Kind 13 in state 15 draws two white lines from near its box bottom to the
                    // stored targetX, targetY.
                    GameCanvas.graphics.drawLine((this.posX - GameCanvas.cameraX) - 4, (this.posY + this.hitY2) - 8 - GameCanvas.cameraY, (this.targetX - GameCanvas.cameraX) - 3, this.targetY - GameCanvas.cameraY);
                    GameCanvas.graphics.drawLine((this.posX - GameCanvas.cameraX) + 2, (this.posY + this.hitY2) - 8 - GameCanvas.cameraY, (this.targetX - GameCanvas.cameraX) + 3, this.targetY - GameCanvas.cameraY);
                }
                break;
            default:
                this.animation.draw(graphics, x, y, this.facingLeft, this.mirrored, this.frameValue);
                break;
        }
        if (this.hitFlash > 0) {
            if (this.critical) {
                // The number rises 2 px per tick: hitFlash 5 draws at offset 0 and hitFlash 1 at
                // 8. Critical hits use style 3 and start 12 px higher.
                GameCanvas.drawNumber(graphics, x, (y + this.hitY1) - 22 - ((5 - this.hitFlash) << 1), this.lastDamage, 3);
            } else {
                GameCanvas.drawNumber(graphics, x, (y + this.hitY1) - 10 - ((5 - this.hitFlash) << 1), this.lastDamage, 1);
            }
        }
    }

	/**
	 * Puts the player back at the stored spawn point, which a load must have set since the last
	 * reset. It then clears the spawn so the next load sets a new one. Stats are rebuilt before
	 * changePhase(2), so the standing state starts with current values.
	 */
	public static void resetLevel() {
		GameCanvas.needsRedraw = true;
		GameCanvas.snapCamera = true;
		GameCanvas.deathTime = -1L;
		target = null;
		player.posX = spawnX;
		player.posY = spawnY;
		player.lane = spawnLane;
		heroX = player.posX;
		heroY = player.posY;
		spawnX = -1;
		spawnY = -1;
		// Every per-move static (arc speeds, chain, lane change, caster hold, queued command,
		// recoil and combo and power state) is cleared so no action carries over into the
		// restarted level.
		arcSpeedX = 0;
		arcSpeedY = 0;
		comboCount = 0;
		airTicks = 0;
		laneChanging = false;
		casterChain = false;
		holding = false;
		pendingCommand = -1;
		recoiling = false;
		powerMode = false;
		comboHits = 0;
		comboTimer = 0;
		powerWindow = 0;
		recalcStats();
		changePhase(2);
	}

	/**
	 * With a save record it loads it and goes to scene 0 with previousScene 3; otherwise it goes
	 * to scene 12.
	 */
	public static void tryStartRound() {
		if (GameCanvas.hasSaveRecord()) {
			GameCanvas.loadRecord();
			GameCanvas.setScene(0);
			GameCanvas.previousScene = 3;
		} else {
			GameCanvas.setScene(12);
		}
	}

	/**
	 * Runs while stunned, under script control. The actor walks until it is within tileWidth of
	 * targetX (8 px for kind 19), stops, plays its arrival state and clears dialogState. In
	 * any other state it waits for the animation to end. Kind 0 uses state 2 on arrival; the
	 * others use state 1.
	 */
	public void updateWaiting() {
        switch (this.kind) {
			case 0:
                // The player keeps landing and updating heroX, heroY while scripted, as it does in
                // updateHero.
                clampToTerrain();
				heroX = this.posX;
				heroY = this.posY;
				switch (this.animState) {
					case 0:
                        if (Math.abs(this.posX - GameCanvas.targetX) <= GameCanvas.tileWidth) {
                            this.speedX = 0;
                            setAnimation(2, true);
                            this.stunned = false;
                            GameCanvas.dialogState = 0;
                        }
                        break;
                    default:
                        if (this.animDone) {
                            this.stunned = false;
                            GameCanvas.dialogState = 0;
                        }
                        break;
                }
                break;
            case 19:
                // Kind 19 gets no landing check here.
                switch (this.animState) {
                    case 0:
                        if (Math.abs(this.posX - GameCanvas.targetX) <= 8) {
							this.speedX = 0;
							setAnimation(1, true);
							this.stunned = false;
							GameCanvas.dialogState = 0;
						}
                        break;
                    default:
                        if (this.animDone) {
							this.stunned = false;
							GameCanvas.dialogState = 0;
						}
                        break;
                }
                break;
            default:
                // Other kinds keep falling and landing while they walk.
                handleFall(true);
                switch (this.animState) {
                    case 0:
                        if (Math.abs(this.posX - GameCanvas.targetX) <= GameCanvas.tileWidth) {
                            this.speedX = 0;
                            setAnimation(1, true);
                            this.stunned = false;
                            GameCanvas.dialogState = 0;
                        }
                        break;
                    default:
                        if (this.animDone) {
                            this.stunned = false;
                            GameCanvas.dialogState = 0;
                        }
                        break;
                }
                break;
        }
    }

	/**
	 * Per-tick dispatch by kind; a stunned actor only runs updateWaiting. guardTimer counts down
	 * here for every actor before anything else. Kinds 17, 18, 19, 21, 25, 26 and 27 have no case
	 * and do nothing here.
	 */
	public void updateState() {
        this.guardTimer--;
        if (this.stunned) {
            updateWaiting();
            return;
        }
        switch (this.kind) {
            case 0:
				updateHero();
                break;
			case 1:
                updateBoss();
				break;
			case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                updateMonster();
                break;
			case 3:
				updateCaster();
				break;
			case 4:
                updateActionEffect();
				break;
			case 5:
                updateHitEffect();
				break;
			case 6:
                updateFollower();
                break;
			// Kinds 14 and 15 use updateSummon, although loadActors reads the enemy stat layout
			// for them.
			case 14:
            case 15:
                updateSummon();
                break;
			case 16:
                updateDrop();
                break;
			case 20:
				updateFloat();
				break;
            case 22:
                updateWarning();
                break;
            case 23:
                syncWithHero();
                break;
            case 24:
                updateSign();
                break;
            case 28:
                updateBlockEffect();
                break;
            case 29:
                updateHealEffect();
                break;
            case 30:
                updateDeathEffect();
                break;
            case 31:
                updateTeleportEffect();
                break;
            case 32:
                updateStrike();
                break;
            case 33:
                updateRoller();
                break;
            default:
                break;
        }
    }
	
	/**
	 * Adds count units of (kindId, subKind) to a matching record if one exists, otherwise to the
	 * first empty record. force skips only the 30-record check; with no empty record it still
	 * fails with the message. Returns true on success.
	 */
	public static boolean addItem(int kindId, short subKind, int count, boolean force) {
        if (!force && itemCount >= 30) {
            GameCanvas.showMessage("物品栏已满");
            return false;
        }
        int freeSlot = -1;
        for (int i = 0; i < inventory.length; i += 3) {
            // The first empty record is remembered but the scan goes on, because a matching record
            // later in the array takes priority.
            if (inventory[i] == -1 && freeSlot == -1) {
                freeSlot = i;
            }
            if (inventory[i] == kindId && inventory[i + 2] == subKind) {
                inventory[i + 1] += count;
                inventory[i + 2] = (byte) subKind;
                return true;
            }
        }
        if (freeSlot == -1) {
            GameCanvas.showMessage("物品栏已满");
            return false;
        }
        inventory[freeSlot] = (byte) kindId;
        // A record is freed once its count reaches 0, so += count starts from 0.
        inventory[freeSlot + 1] += count;
        inventory[freeSlot + 2] = (byte) subKind;
        // Only a newly filled record counts toward itemCount; merging into an existing record
        // leaves it unchanged.
        itemCount++;
        return true;
    }

	/**
	 * One forward pass: each empty record found takes the next record's bytes and passes the gap
	 * on, so a single gap moves to the end. The callers here free at most one record before
	 * calling.
	 */
	public static void compactItems() {
        for (int i = 0; i < inventory.length - 3; i += 3) {
            if (inventory[i] == -1) {
                inventory[i] = inventory[i + 3];
                inventory[i + 1] = inventory[i + 4];
                inventory[i + 2] = inventory[i + 5];
                inventory[i + 3] = -1;
                inventory[i + 4] = 0;
                inventory[i + 5] = 0;
            }
        }
    }

	/**
	 * slot is a record index. With keep set, one unit is taken out and dropped as a pickup at the
	 * player's position with the same sub-kind; otherwise itemDef column 0 decides the effect.
	 * Returns false for a type with no case.
	 */
	public static boolean useItem(int slot, boolean keep) {
        byte kindId = inventory[slot * 3];
        byte subKind = inventory[(slot * 3) + 2];
        if (keep) {
            inventory[(slot * 3) + 1]--;
            if (inventory[(slot * 3) + 1] <= 0) {
                inventory[slot * 3] = -1;
                itemCount--;
            }
            spawnPickup(kindId, subKind, player.posX, player.posY, player.lane);
            compactItems();
            return true;
        }
        switch (itemDef[kindId][0]) {
            case 0:
                inventory[(slot * 3) + 1]--;
                if (inventory[(slot * 3) + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                // Item 18 adds 1 to bonusAtk and item 19 adds 1 to bonusDef; recalcStats then
                // folds them into attack and defense.
                hp += itemDef[kindId][2];
                stamina += itemDef[kindId][3];
                bonusAtk += itemDef[kindId][4];
                bonusDef += itemDef[kindId][5];
                hp = GameCanvas.clamp(hp, 0, maxHp);
                stamina = GameCanvas.clamp(stamina, 0, maxStamina);
                recalcStats();
                compactItems();
                return true;
            case 2:
            case 3: {
                inventory[(slot * 3) + 1]--;
                if (inventory[(slot * 3) + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                // Armour goes to pair column 2 times 2: item 11, whose column 2 is 2, goes to pair
                // 4-5. Weapons always use pair 8-9.
                int equipIndex;
                if (itemDef[kindId][0] == 2) {
                    equipIndex = itemDef[kindId][2] * 2;
                } else {
                    equipIndex = 8;
                }
                // Whatever was equipped there goes back into the inventory, forced past the
                // 30-record limit.
                if (equipSlots[equipIndex] >= 0) {
                    addItem(equipSlots[equipIndex], equipSlots[equipIndex + 1], 1, true);
                }
                equipSlots[equipIndex] = kindId;
                equipSlots[equipIndex + 1] = subKind;
                recalcStats();
                compactItems();
                return true;
            }
            case 5:
                // The save crystal is only remembered here; scene 11 decides what happens to
                // saveItemSlot.
                saveItemSlot = slot;
                GameCanvas.paidSave = true;
                GameCanvas.setScene(11);
                return true;
            default:
                return false;
        }
    }

	/**
	 * Breaks one armour or weapon into crystals: item 19 for armour, item 18 for weapons, tier + 1
	 * of them. Armour item 13 has defense 30, and the first threshold not below it is 40 at k = 1,
	 * giving 2 of item 19. Weapon item 2 has maximum 155, which passes 150 and stops at 250 for k
	 * = 2, giving 3 of item 18. Returns false for other types.
	 */
	public static boolean decomposeItem(int slot) {
        byte kindId = inventory[slot * 3];
        switch (itemDef[kindId][0]) {
            case 2:
            case 3:
                inventory[(slot * 3) + 1]--;
                if (inventory[(slot * 3) + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                if (itemDef[kindId][0] == 2) {
                    short tier = 0;
                    for (short k = 0; k < decomposeThresholds[0].length; k++) {
                        if (itemDef[kindId][5] <= decomposeThresholds[0][k]) {
                            tier = k;
                            break;
                        }
                    }
                    addItem(19, (short) 0, tier + 1, true);
                } else {
                    short tier = 0;
                    for (short k = 0; k < decomposeThresholds[1].length; k++) {
                        if (itemDef[kindId][3] <= decomposeThresholds[1][k]) {
                            tier = k;
                            break;
                        }
                    }
                    addItem(18, (short) 0, tier + 1, true);
                }
                compactItems();
                return true;
            default:
                return false;
        }
    }

    /**
     * Searches from the last index down and returns the first match, or null. With the flag set
     * only an inactive actor matches, which is how spawn and spawnPickup find a free one to reuse.
     */
    public static Actor findActor(int kindId, boolean activeOnly) {
        Actor found = null;
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i] != null && actors[i].kind == kindId && (!activeOnly || !actors[i].active)) {
                found = actors[i];
                break;
            }
        }
        return found;
    }

	/**
	 * Always makes a new clone of the highest-indexed actor of that kind, active or not, at the
	 * given state, position and lane; returns null if no such actor exists.
	 */
	public static Actor findOrCloneActor(int kindId, int animStateValue, int posXValue, int posYValue, int laneValue) {
        Actor template = findActor(kindId, false);
        if (template == null) {
            return null;
        }
        Actor copy = cloneActor(template);
        copy.active = true;
        copy.lane = laneValue;
        copy.setAnimation(animStateValue, true);
        copy.posX = posXValue;
        copy.posY = posYValue;
        return copy;
    }

	/**
	 * Reuses an inactive actor of the kind, or clones its template for kinds 3, 4, 5 and 28 to 33,
	 * then sets facing, position, speeds, timers and lane and restarts the animation. Only those
	 * kinds have templates, so any other kind needs an inactive actor to be present.
	 */
	public static Actor spawn(int kindId, int animStateValue, boolean facing, boolean mirror, int posXValue, int posYValue, int speedXValue, int speedYValue, int unusedValue, int laneValue) {
        Actor found = findActor(kindId, true);
        if (found == null) {
            if (kindId == 5) {
                found = cloneActor(hitEffect);
            } else if (kindId == 3) {
                found = cloneActor(caster);
            } else if (kindId == 29) {
                found = cloneActor(healEffect);
            } else if (kindId == 28) {
                found = cloneActor(blockEffect);
            } else if (kindId == 31) {
                found = cloneActor(teleportEffect);
            } else if (kindId == 30) {
                found = cloneActor(deathEffect);
            } else if (kindId == 32) {
                found = cloneActor(strike);
            } else if (kindId == 4) {
                found = cloneActor(actionEffect);
			} else if (kindId == 33) {
                found = cloneActor(roller);
            }
        }
        found.active = true;
        found.facingLeft = facing;
        found.mirrored = mirror;
        found.setAnimation(animStateValue, true);
        found.posX = posXValue;
        found.posY = posYValue;
        found.speedX = speedXValue;
        found.speedY = speedYValue;
        found.actionTimer = 0;
        found.waitTimer = 0;
		found.lane = laneValue;
		return found;
	}

	/**
	 * Pickups are kind 16 actors whose animation state is the item id and whose params[0] holds
	 * the sub-kind; checkCollisions hands both back to addItem. The template therefore needs a
	 * params array of at least one entry.
	 */
	public static Actor spawnPickup(int kindId, int animStateValue, int posXValue, int posYValue, int laneValue) {
        Actor found = findActor(16, true);
        if (found == null) {
            found = cloneActor(pickup);
        }
        found.active = true;
        found.setAnimation(kindId, true);
        found.lane = laneValue;
        found.posX = posXValue;
        found.posY = posYValue;
        found.params[0] = (short) animStateValue;
        return found;
    }

	/**
	 * Rolls a drop, heals the player by 55% of maxHp (40% in hardMode) capped at maxHp, then
	 * checks for a level up. With maxHp 340 a kill heals 187, or 136 in hardMode.
	 */
	public static void rewardKill(int kindIndex, int posXValue, int posYValue, int laneValue, int dropTier) {
        rollDrop(kindIndex, posXValue, posYValue, laneValue, dropTier);
        if (hardMode) {
            hp += (maxHp * 40) / 100;
        } else {
            hp += (maxHp * 55) / 100;
        }
        hp = Math.min(hp, maxHp);
        checkLevelUp();
    }

	/**
	 * Returns the item id dropped, or -1. Equipment gets its sub-kind from a second roll against
	 * dropRates. The row is kind * 3 + tier, so the tier must be 0 to 2.
	 */
	public static int rollDrop(int kindIndex, int posXValue, int posYValue, int laneValue, int dropTier) {
        byte count = dropTable[(kindIndex * 3) + dropTier][0];
        int roll = GameCanvas.randomRange(1, 100);
        byte chosen = -1;
        for (int i = 0; i < count; i++) {
            if (roll <= dropTable[(kindIndex * 3) + dropTier][(i * 2) + 2]) {
                chosen = dropTable[(kindIndex * 3) + dropTier][(i * 2) + 1];
                break;
            }
        }
        if (chosen == -1) {
            return -1;
        }
        switch (itemDef[chosen][0]) {
            case 2:
            case 3: {
                int subRoll = GameCanvas.randomRange(1, 100);
                short subKind = 0;
                while (subKind < dropRates.length && subRoll > dropRates[subKind]) {
                    subKind++;
                }
                spawnPickup(chosen, subKind, posXValue, posYValue, laneValue);
                break;
            }
            default:
                spawnPickup(chosen, 0, posXValue, posYValue, laneValue);
                break;
        }
        return chosen;
    }

	/**
	 * Counts living, active enemies. With inZone set, only those inside the scroll limits and in
	 * the current group count; otherwise any within 0 to mapLimitX. Callers treat 0 as the area
	 * being cleared.
	 */
	public static int countEnemies(boolean inZone) {
        int count = 0;
        for (int i = 0; i < actorCount; i++) {
            switch (actors[i].kind) {
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    if (actors[i].active && actors[i].hpCurrent > 0) {
                        if (inZone) {
                            if (actors[i].posX >= GameCanvas.mapMinX && actors[i].posX <= GameCanvas.mapMaxX && actors[i].groupId == currentGroup) {
                                count++;
                            }
                        } else if (actors[i].posX >= 0 && actors[i].posX <= GameCanvas.mapLimitX) {
                            count++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

	/**
	 * One player tick: land and record the position, move the attached icons, run the combo and
	 * power timers, stop for hit-stop or stun, advance the current phase, and in scene 3 read the
	 * keys. Every state change goes through changePhase, which ignores requests the current phase
	 * does not allow.
	 */
	public void updateHero() {
		clampToTerrain();
		heroX = this.posX;
		heroY = this.posY;
		if (blockWindow > 0) {
			blockWindow--;
		}
		if (hintIcon != null && hintIcon.active) {
            hintIcon.posX = this.posX;
            hintIcon.posY = this.posY + this.hitY1;
        }
        if (stunMark != null && stunMark.active) {
            stunMark.posX = this.posX;
            stunMark.posY = this.posY + this.hitY1 + 10;
            stunMark.facingLeft = this.facingLeft;
		}
		// Once comboTimer has run out the combo is over and power mode ends.
		if (comboTimer > 0) {
			comboTimer--;
		} else {
			if (powerMode) {
				powerMode = false;
			}
			comboHits = 0;
		}
		// Five blocks open a 20-tick power window unless one is already open.
		if (blockCount >= 5) {
			blockCount = 0;
			if (powerWindow <= 0) {
				powerWindow = 20;
			}
		}
		if (powerWindow > 0) {
			powerWindow--;
		}
        // During hit-stop nothing else runs, so knockTimer, hitFlash and stunTimer pause too.
        if (this.freezeTimer > 0) {
            this.freezeTimer--;
            return;
		}
		if (this.knockTimer > 0) {
			this.knockTimer--;
		}
		if (this.hitFlash > 0) {
			this.hitFlash--;
		}
		// While stunned, the player only shows the prompt and the stunMark; no input is read.
		if (stunTimer > 0) {
			showPrompt(true);
			if (stunMark != null && !stunMark.active) {
				stunMark.active = true;
			}
			stunTimer--;
			return;
		}
		if (stunMark != null && stunMark.active) {
			stunMark.active = false;
		}
		// hardMode regenerates 5% of maxStamina every 10 frames: 10 points when maxStamina is 210.
		if (GameCanvas.frameCount % 10 == 0 && hardMode) {
			stamina += (maxStamina * 5) / 100;
			stamina = Math.min(stamina, maxStamina);
		}
		switch (phase) {
			// Phases 1 and 10 count air ticks in airTicks, then fall through into the checks
			// below.
			case 1:
			case 10:
				this.canChangeLane = true;
				airTicks++;
			case 0:
			case 3:
			case 22:
				// Phase 1 turns into the falling phase 10 at the peak, once speedY is no longer
				// negative.
				if (phase == 1 && this.speedY >= 0) {
					changePhase(10);
				}
				// The map bottom is taken as mapRows * 16 px. Once the box top is 10 px past it,
				// openRevivePrompt is called.
				if (this.posY + this.hitY1 - 10 > GameCanvas.mapRows << 4) {
					GameCanvas.openRevivePrompt();
				}
				break;
			case 2:
				airTicks = 0;
				this.canChangeLane = true;
			case 18:
			case 19:
			case 20:
			case 24:
			case 25:
			case 26:
				if (this.posY + this.hitY1 - 10 > GameCanvas.mapRows << 4) {
					GameCanvas.openRevivePrompt();
				}
				break;
			case 4:
				// Phase 4 is death: the revive prompt opens after 1600 ms or when the animation
				// ends, and the return skips all input.
				if (System.currentTimeMillis() - GameCanvas.deathTime > 1600L || this.animDone) {
					GameCanvas.openRevivePrompt();
				}
				return;
			case 5:
				// A block lasts as long as blockWindow.
				if (blockWindow <= 0) {
					changePhase(2);
				}
				break;
			case 6:
			case 16:
			case 17:
				if (this.animDone) {
					changePhase(2);
				}
				break;
			case 7:
				// The dash lasts 10 ticks: 9 steps reach 27648, and the tenth reaches 30720, past
				// 28160.
				this.waitTimer += 3072;
				if (this.waitTimer >= 28160) {
					changePhase(2);
				}
				break;
			case 8:
				if (this.animDone) {
					// A lane change ends by snapping 8 px above the new lane and falling (phase
					// 10). Only when airTicks has reached 5 and laneChanging is still set does phase
					// 8 start again.
					if (airTicks < 5) {
						this.posY = laneY[this.lane] - (gravity << 2);
						changePhase(10);
						laneChanging = false;
					} else if (laneChanging) {
						this.posY = laneY[this.lane] - (gravity << 2);
						changePhase(8);
						laneChanging = false;
					} else {
						this.posY = laneY[this.lane] - (gravity << 2);
						changePhase(10);
					}
					airTicks = 0;
				}
				break;
			case 11:
				// checkCollisions sets recoiling when a phase 11 hit lands; the player then recoils
				// 10 px against its facing and the dash ends.
				if (recoiling) {
					this.speedX = 0;
					this.posX = GameCanvas.clamp(this.posX + (player.facingLeft ? 10 : -10), GameCanvas.mapMinX, GameCanvas.mapMaxX);
					recoiling = false;
					changePhase(2);
				}
				if (this.animDone) {
					recoiling = false;
					changePhase(2);
				}
				break;
			case 12:
				// Phase 12 jumps on its fifth frame index at 12 px per tick upward.
				if (this.frameIndex == 5) {
					this.speedY = -3072;
				}
				if (this.animDone) {
					changePhase(10);
				}
				break;
			case 13:
				if (this.animDone) {
					changePhase(10);
				}
				break;
			case 15:
				if (this.animDone) {
					changePhase(10);
				}
				break;
			case 21:
				if (this.animDone) {
					changePhase(2);
					casterChain = false;
				}
				if (this.posY + this.hitY1 - 10 > GameCanvas.mapRows << 4) {
					GameCanvas.openRevivePrompt();
				}
				break;
			default:
				break;
		}
		// Input is read only in scene 3.
		if (GameCanvas.currentScene == 3) {
			if (GameCanvas.isLeftPressed()) {
				// With the caster hold active, left together with key 64 queues command 0 (phase
				// 16) facing left instead of walking.
				if (GameCanvas.isKeyPressed(64) && holding) {
					player.facingLeft = true;
					pendingCommand = 0;
				} else {
					// Pressing away from the current facing during blockWindow starts a block
					// (phase 5). pendingFrame and pendingPhase let changePhase(2) start it if the
					// current attack ends within 2 frames.
					if (!player.facingLeft && blockWindow > 0) {
						pendingFrame = GameCanvas.frameCount;
						pendingPhase = 5;
						changePhase(5);
					}
					if (blockWindow <= 0 || player.facingLeft) {
						// Attack and skill phases keep their facing; changePhase(0) itself acts only
						// from phases 1, 2 and 10.
						if (phase != 24 && phase != 25 && phase != 26 && phase != 18 && phase != 19 && phase != 20 && phase != 21 && phase != 11 && phase != 12 && phase != 13 && phase != 17 && phase != 15 && phase != 16) {
							player.facingLeft = true;
						}
						changePhase(0);
					}
				}
			} else if (GameCanvas.isRightPressed()) {
				if (GameCanvas.isKeyPressed(4) && holding) {
					player.facingLeft = false;
					pendingCommand = 0;
				} else {
					if (player.facingLeft && blockWindow > 0) {
						pendingFrame = GameCanvas.frameCount;
						pendingPhase = 5;
						changePhase(5);
					}
					if (blockWindow <= 0 || !player.facingLeft) {
						if (phase != 24 && phase != 25 && phase != 26 && phase != 18 && phase != 19 && phase != 20 && phase != 21 && phase != 11 && phase != 12 && phase != 13 && phase != 17 && phase != 15 && phase != 16) {
							player.facingLeft = false;
						}
						changePhase(0);
					}
				}
			} else if (phase == 0) {
				changePhase(2);
			}
			// A tap of key 4 or 64 starts the dash, which changePhase allows only from the ground.
			if (GameCanvas.consumeKeyTap(4)) {
				changePhase(7);
			} else if (GameCanvas.consumeKeyTap(64)) {
				changePhase(7);
			} else if (GameCanvas.consumeKeyTap(1) && this.canChangeLane) {
				// Lane changes move to lane - 1 or lane + 1 within 0 to 2, and only from phases 0,
				// 1, 2 and 10. canChangeLane blocks a repeat until a tick in phase 1, 2 or 10 sets
				// it again.
				if (this.lane > 0 && (phase == 0 || phase == 2 || phase == 1 || phase == 10)) {
					this.lane--;
					this.canChangeLane = false;
					laneChanging = true;
					changePhase(8);
				}
			} else if (GameCanvas.consumeKeyTap(16) && this.canChangeLane && this.lane < 2 && (phase == 0 || phase == 2 || phase == 1 || phase == 10)) {
				this.lane++;
				this.canChangeLane = false;
				laneChanging = true;
				changePhase(8);
			}
			// Holding key 1 jumps with no horizontal speed: distance 25 in the air and 50 on the
			// ground, which computeArc turns into launch speeds of -2560 and -3584.
			if (GameCanvas.isKeyPressed(1)) {
				if (phase == 1 || phase == 10) {
					queueAction(1, 0, 25);
				} else {
					queueAction(1, 0, 50);
				}
			} else if (GameCanvas.isKeyPressed(128) || GameCanvas.isKeyPressed(2)) {
				if (holding) {
					if (GameCanvas.isKeyPressed(128)) {
						player.facingLeft = true;
					} else if (GameCanvas.isKeyPressed(2)) {
						player.facingLeft = false;
					}
					pendingCommand = 2;
				} else {
					if (GameCanvas.isKeyPressed(128)) {
						if (!player.facingLeft) {
							player.facingLeft = true;
						}
					} else if (GameCanvas.isKeyPressed(2) && player.facingLeft) {
						player.facingLeft = false;
					}
					if (phase == 1 || phase == 10) {
						queueAction(1, 35, 25);
					} else {
						queueAction(1, 60, 50);
					}
				}
			} else if (GameCanvas.isKeyPressed(256)) {
				if (holding && (phase == 2 || phase == 0)) {
					casterChain = true;
					lastHitFrame = GameCanvas.frameCount;
				}
				// Key 256 attacks. On the ground a pickup or script found by checkCollisions takes
				// the press instead; in the air it becomes the air attack, phase 22.
				int interaction = 0;
				if (phase == 0 || phase == 2) {
					interaction = checkCollisions(false, true);
				}
				if (interaction <= 0) {
					if (phase == 1 || phase == 10) {
						changePhase(22);
					} else {
						// Recording the press lets changePhase(2) start the next attack if the current
						// one ends within 2 frames.
						pendingFrame = GameCanvas.frameCount;
						pendingPhase = 23;
						chooseAttack();
					}
				}
			} else if (GameCanvas.isKeyPressed(512)) {
				pickNearestTarget();
			} else if (GameCanvas.isKeyPressed(32)) {
				if (holding) {
					player.facingLeft = true;
					pendingCommand = 1;
				} else {
					useSkill(0);
				}
			} else if (GameCanvas.isKeyPressed(8)) {
				if (holding) {
					player.facingLeft = false;
					pendingCommand = 1;
				} else {
					useSkill(2);
				}
			} else if (GameCanvas.isKeyPressed(1024)) {
				useSkill(1);
			} else if (GameCanvas.isKeyPressed(2048) && (phase == 0 || phase == 2) && !holding) {
				changePhase(2);
				holding = true;
				comboCount = 0;
				spawn(3, 0, player.facingLeft, false, player.posX, player.posY, 0, 0, 0, player.lane);
			}
		}
    }

	/**
	 * A combo lapses when 8 or more frames pass since the last hit. Without casterChain the chain is
	 * phases 24 to 26, and with it phases 18 to 21, offset by comboCount. Example: comboCount 2
	 * picks phase 26.
	 */
	public void chooseAttack() {
        if (GameCanvas.frameCount - lastHitFrame >= 8) {
            comboCount = 0;
            casterChain = false;
        }
        if (!casterChain) {
            if (equipSlots[8] < 0 || itemDef[equipSlots[8]][13] <= 0) {
				changePhase(24 + comboCount);
            } else if (GameCanvas.randomRange(1, 100) <= itemDef[equipSlots[8]][13]) {
				changePhase(24 + comboCount);
			} else {
				changePhase(24 + comboCount);
			}
		} else {
			changePhase(18 + comboCount);
		}
	}
	
	/**
	 * Damage comes from damageToPlayer and is applied even when it is 0, so even a zero hit resets
	 * the combo and power mode. Knockback happens only once knockTimer has run out.
	 */
	public void takeDamage(Actor attacker) {
        int damage = damageToPlayer(attacker.kind, attacker.animState, attacker.contactDamage);
        hp -= damage;
        player.lastDamage = damage;
        player.hitFlash = 5;
        // Any hit, even one of 0, clears the combo, power mode and block count.
        comboHits = 0;
        comboTimer = 0;
        powerMode = false;
        blockCount = 0;
        if (hp <= 0) {
            hp = 0;
            changePhase(4);
            return;
        }
        // Knockback pushes the player away from the attacker at 6 px per tick whatever its facing,
        // because move subtracts speedX for a left-facing player. With the attacker to the right
        // and the player facing left, speedX is 1536 and X falls by 6 each tick.
        int knockSpeed = 1536;
        if (this.knockTimer <= 0) {
            switch (attacker.kind) {
                case 14:
                    // A kind 14 attacker stuns when randomRange(0, 9) returns less than 5.
                    if (GameCanvas.randomRange(0, 9) < 5) {
                        stunTimer = 50;
                    }
                    break;
                default:
                    break;
            }
            changePhase(3);
            this.guardTimer = 15;
            player.speedX = attacker.posX > player.posX ? player.facingLeft ? knockSpeed : -knockSpeed : player.facingLeft ? -knockSpeed : knockSpeed;
        }
    }

	/**
	 * attackPhase is the player's animState. The critical flag of struck picks the damage number style
	 * in draw. Phases 11-13 and 18-21 scale by stats column 3: with attack 100 to 140, phase 18 (40%)
	 * deals 40 to 56. Phases 15-17 scale by a random 50-150%, phases 22 and 24-26 use the raw roll,
	 * and anything else deals 0.
	 */
	public static int calcDamage(int attackPhase, Actor struck) {
        int damage = 0;
        switch (attackPhase) {
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
            case 21:
                damage = (GameCanvas.randomRange(atkMin, atkMax) * stats[attackPhase - 11][3]) / 100;
                break;
            case 15:
            case 16:
            case 17:
                damage = GameCanvas.randomRange(atkMin, atkMax) * GameCanvas.randomRange(50, 150) / 100;
                break;
            case 22:
            case 24:
            case 25:
            case 26:
                damage = GameCanvas.randomRange(atkMin, atkMax);
                break;
            default:
                break;
        }
        // critical is cleared first so draw shows only this hit's doubling. The only shown caller
        // raises comboHits before calling, so hits 5, 10 and 15 are doubled.
        struck.critical = false;
        // every fifth combo hit deals double damage
        if (comboHits % 5 == 0) {
            damage <<= 1;
            struck.critical = true;
        }
        return damage;
    }

	/**
	 * Returns the damage the player takes: baseDamage less a quarter of defense, at least 1, or 0
	 * while knockTimer runs. Example: contactDamage 40 against defense 60 deals 25.
	 */
	public static int damageToPlayer(int attackerKind, int attackerState, int baseDamage) {
        int damage = Math.max(baseDamage - (defense >> 2), 1);
        if (player.knockTimer > 0) {
            damage = 0;
        }
        return damage;
    }

	/**
	 * Skills 0 to 2 start phases 11 to 13 if stamina covers their cost. This check applies in
	 * power mode too, though changePhase skips the deduction there.
	 */
	public void useSkill(int skill) {
        if (skill == -1) {
            return;
        }
        switch (skill) {
            case 0:
            case 1:
            case 2:
                if (stamina >= stats[skill][2]) {
                    changePhase(skill + 11);
                } else {
                    GameCanvas.showMessage(messages[0]);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Gains at most one level per call; exp restarts at 0 and hp and stamina refill. From level 1
	 * the threshold is 500 * 2 + 100 * 4 = 1400.
	 */
	public static void checkLevelUp() {
        int next = level + 1;
        if (exp >= (500 * next) + (100 * next * next)) {
            level = next;
            recalcStats();
            hp = maxHp;
            stamina = maxStamina;
            exp = 0;
            GameCanvas.showMessage("升级！");
        }
    }

	/**
	 * Rebuilds the derived stats from level, equipment and permanent bonuses. Level 1 in normal
	 * mode starts at defense 15, magicAttack 15, magicDefense 5, maxHp 340 and maxStamina 210.
	 */
	public static void recalcStats() {
        int bonusA = 0;
        int bonusB = 1;
        if (hardMode) {
            defense = level * 20;
            magicAttack = (level * 10) + 30;
            magicDefense = level * 10;
            maxHp = (level * 40) + 300;
            maxStamina = (level * 10) + 200;
        } else {
            defense = level * 15;
            magicAttack = (level * 5) + 10;
            magicDefense = level * 5;
            maxHp = (level * 40) + 300;
            maxStamina = (level * 10) + 200;
        }
        int nextLevel = level + 1;
        expNeeded = (500 * nextLevel) + (100 * nextLevel * nextLevel);
        // Each armour pair adds columns 3 to 7, plus itemDef[9 + sub-kind] on the stat named by
        // column 8. Item 27 with sub-kind 1 adds 30 defense and, as its column 8 is 6, 10
        // magicDefense.
        for (int i = 0; i < equipSlots.length; i += 2) {
            byte slotKind = equipSlots[i];
            byte slotSub = equipSlots[i + 1];
            if (slotKind >= 0) {
                switch (itemDef[slotKind][0]) {
                    case 2:
                        maxHp += itemDef[slotKind][3] + (itemDef[slotKind][8] == 2 ? itemDef[slotKind][9 + slotSub] : 0);
                        maxStamina += itemDef[slotKind][4] + (itemDef[slotKind][8] == 3 ? itemDef[slotKind][9 + slotSub] : 0);
                        defense += itemDef[slotKind][5] + (itemDef[slotKind][8] == 4 ? itemDef[slotKind][9 + slotSub] : 0);
                        magicAttack += itemDef[slotKind][6] + (itemDef[slotKind][8] == 5 ? itemDef[slotKind][9 + slotSub] : 0);
                        magicDefense += itemDef[slotKind][7] + (itemDef[slotKind][8] == 6 ? itemDef[slotKind][9 + slotSub] : 0);
                        break;
                    // A weapon sets the attack bounds to columns 2 and 3 plus its sub-kind's pair:
                    // item 0 with sub-kind 1 gives 65 and 95 + 20 = 115.
                    case 3: {
                        bonusA = itemDef[slotKind][2] + itemDef[slotKind][4 + (2 * slotSub)];
                        bonusB = itemDef[slotKind][3] + itemDef[slotKind][5 + (2 * slotSub)];
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (hardMode) {
            // Attack is the mean of level * 40 and the weapon bound. Level 1 with item 0, sub-kind
            // 0 gives 52 to 67; with no weapon the bounds 0 and 1 give 20 and 20.
            atkMin = ((level * 40) + bonusA) / 2;
            atkMax = ((level * 40) + bonusB) / 2;
        } else {
            atkMin = ((level * 40) + bonusA) / 2;
            atkMax = ((level * 40) + bonusB) / 2;
        }
        atkMin += bonusAtk;
        atkMax += bonusAtk;
        defense += bonusDef;
    }

	/**
	 * Distance is half the sum of the X and Y gaps. With no target the closest enemy of kinds 2
	 * and 7 to 13 is chosen; with one, the last enemy in liveActors that is farther away than it,
	 * or else the closest. Returns null when no such enemy is live.
	 */
	public static Actor pickNearestTarget() {
        Actor nearest = null;
        Actor nearestOther = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < liveCount; i++) {
            switch (liveActors[i].kind) {
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    int dist = (Math.abs(liveActors[i].posX - player.posX) + Math.abs(liveActors[i].posY - player.posY)) >> 1;
                    if (target != null && dist > (Math.abs(target.posX - player.posX) + Math.abs(target.posY - player.posY)) >> 1 && liveActors[i] != target) {
                        nearest = liveActors[i];
                    }
                    if (dist < bestDist) {
                        bestDist = dist;
                        nearestOther = liveActors[i];
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (target != null) {
            if (nearest == null) {
                target = nearestOther;
            } else {
                target = nearest;
            }
        } else {
            target = nearestOther;
        }
        return target;
    }

	/**
	 * Only action 1 (jump) is handled. From the ground it always jumps; in the air only once, with
	 * airJumpUsed marking the air jump as used.
	 */
	public static void queueAction(int actionKind, int height, int distance) {
        switch (actionKind) {
            case 1:
                if (phase == 2 || phase == 0) {
                    computeArc(distance, height);
                    setState(actionKind, arcSpeedX, arcSpeedY, false, true);
                } else if ((phase == 1 || phase == 10) && !airJumpUsed) {
                    airJumpUsed = true;
                    computeArc(distance, height);
                    setState(actionKind, arcSpeedX, arcSpeedY, false, true);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * loop and force pass straight to the player's animation; with force false an animation
	 * already in this state keeps running.
	 */
	public static void setState(int newPhase, int speedXValue, int speedYValue, boolean loopValue, boolean force) {
        player.speedX = speedXValue;
        player.speedY = speedYValue;
        phase = newPhase;
        player.loop = loopValue;
        player.setAnimation(newPhase, force);
    }

	/**
	 * Each case checks the current phase and either calls setState with the new state's speeds or
	 * does nothing. Stamina for phases 11 to 13 and 15 to 17 is taken here from stats column 2,
	 * except in power mode.
	 */
	public static void changePhase(int newPhase) {
        switch (newPhase) {
            case 0:
                // Walking starts only from standing. In the air a speedX of 0 becomes 1536, so the
                // direction key drifts the jump.
                if (phase == 2) {
					airJumpUsed = false;
					setState(newPhase, 1536, 0, true, false);
				}
				if ((phase == 1 || phase == 10) && player.speedX == 0) {
					player.speedX = 1536;
				}
				return;
			case 2:
                // Buffered input: if an attack in 24-26 or 18-20 ends within 2 frames of a press,
                // the press runs instead of standing. Press at frame 100, attack ends at 102:
                // chooseAttack runs.
                if ((phase == 24 || phase == 25 || phase == 26 || phase == 18 || phase == 19 || phase == 20) && GameCanvas.frameCount - pendingFrame <= 2) {
                    if (pendingPhase == 23) {
                        player.chooseAttack();
                        return;
                    } else if (pendingPhase == 5) {
                        changePhase(5);
                        return;
                    }
                }
				airJumpUsed = false;
				setState(newPhase, 0, 0, true, false);
				return;
			case 3:
                // Being hurt does not replace death.
                if (phase != 4) {
                    setState(newPhase, 0, 0, false, false);
                }
                return;
            case 4:
                GameCanvas.deathTime = System.currentTimeMillis();
                // Death keeps the vertical speed so a fall goes on.
                setState(newPhase, 0, player.speedY, false, false);
                return;
            case 5:
                // A block starts from standing or walking, or after an attack animation has
                // finished.
                if (phase == 2 || phase == 0) {
                    setState(newPhase, 0, 0, false, false);
                }
                if ((phase == 24 || phase == 25 || phase == 26 || phase == 18 || phase == 19 || phase == 20 || phase == 21) && player.animDone) {
                    setState(newPhase, 0, 0, false, true);
                }
                return;
            case 6:
                if (phase == 5 || phase == 6) {
                    setState(newPhase, 0, 0, false, true);
                    // Requires hintIcon to exist.
                    hintIcon.active = false;
                }
                return;
            case 7:
                // The dash starts from the ground at 2560, 10 px per tick, with waitTimer cleared.
                if (phase == 2 || phase == 0) {
                    player.waitTimer = 0;
                    setState(newPhase, 2560, 0, true, false);
                }
                return;
            case 8:
                // A lane change is forced from any phase; updateHero limits where it is requested.
                setState(newPhase, 0, 0, false, true);
                return;
            case 10:
                setState(newPhase, player.speedX, player.speedY, false, true);
                return;
            case 11:
                // Skills may also start from the hurt phase 3. Skill 0 rushes at 5120, 20 px per
                // tick.
                if (phase == 2 || phase == 0 || phase == 3) {
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    setState(newPhase, 5120, 0, false, true);
                }
                return;
            case 12:
                if (phase == 2 || phase == 0 || phase == 3) {
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    // Skill 1 leaps at 384 forward and 3072 upward.
                    setState(newPhase, 384, -3072, false, true);
                }
                return;
            case 13:
                if (phase == 2 || phase == 0 || phase == 3) {
                    // Skill 2 moves 10 px forward within the scroll limits and 60 px up, then
                    // plays in place.
                    player.posX = GameCanvas.clamp(player.posX + (player.facingLeft ? -10 : 10), GameCanvas.mapMinX, GameCanvas.mapMaxX);
                    player.posY -= 60;
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    setState(newPhase, 0, 0, false, true);
                }
                return;
            case 15:
                // Caster commands 15 to 17 start only from the ground and cost stats rows 4 to 6,
                // 25 stamina each.
                if (phase == 2 || phase == 0) {
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    setState(newPhase, 768, -1536, false, false);
                }
                return;
            case 16:
                if (phase == 2 || phase == 0) {
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    setState(newPhase, 768, 0, false, false);
                }
                return;
            case 17:
                if (phase == 2 || phase == 0) {
                    if (!powerMode) {
                        stamina -= stats[newPhase - 11][2];
                        stamina = Math.max(stamina, 0);
                    }
                    setState(newPhase, 768, 0, false, false);
                }
                return;
            case 18:
            case 19:
                // Chain steps 18 and 19 start from the ground, from hurt or right after phase 24,
                // and follow an earlier chain step once its animation has ended.
                if (phase == 2 || phase == 0 || phase == 3 || phase == 24) {
                    setState(newPhase, 0, 0, false, false);
                }
                if ((phase == 18 || phase == 19 || phase == 20 || phase == 21) && player.animDone) {
                    setState(newPhase, 0, 0, false, true);
                }
                return;
            case 20:
                if (phase == 2 || phase == 0 || phase == 3) {
                    setState(newPhase, 5120, 0, false, false);
                }
                if (phase == 19 && player.animDone) {
                    setState(newPhase, 5120, 0, false, true);
                }
                return;
            case 21:
                if (phase == 2 || phase == 0 || phase == 3) {
                    // Phase 21 turns the player around as it starts.
                    player.facingLeft = !player.facingLeft;
                    setState(newPhase, 0, 0, false, false);
                }
                if (phase == 20 && player.animDone) {
                    player.facingLeft = !player.facingLeft;
                    setState(newPhase, 0, 0, false, true);
                }
                return;
            case 22:
                // The air attack keeps the current speeds.
                setState(newPhase, player.speedX, player.speedY, false, true);
                return;
            case 24:
            case 25:
            case 26:
                // The normal chain starts from the ground, from hurt or from phase 21, and steps
                // on only after the current attack animation has ended.
                if (phase == 2 || phase == 0 || phase == 3 || phase == 21) {
                    setState(newPhase, 0, 0, false, false);
                }
                if ((phase == 24 || phase == 25 || phase == 26) && player.animDone) {
                    setState(newPhase, 0, 0, false, true);
                }
                return;
            default:
                return;
        }
    }

	/** Computes the launch speeds of a jump arc covering the given distance and height. */
	public static void computeArc(int distance, int height) {
        // The tick count n is the smallest with 512 * n(n+1)/2 >= distance * 256; arcSpeedY comes from
        // distance alone and arcSpeedX from height. Distance 50 gives n = 7, so arcSpeedY = -3584, and
        // height 60 then gives arcSpeedX = 15360 / 3584 = 4, shifted to 1024. distance must be
        // positive, or the divisor is zero.
        int dx = distance << 8;
        int dy = height << 8;
        int steps = 0;
        int accel = 512;
        int step = accel;
        while (dx > 0) {
            dx -= step;
            step += accel;
            steps++;
        }
        arcSpeedY = -(steps << 9);
        arcSpeedX = dy / (steps << 9) << 8;
    }
	
	/**
	 * Called on the player, so this and player are the same actor. With attacking set, the player's
	 * attack box is tested and hits enemies. Without it, contact with enemies hurts the player and
	 * touched objects are handled. Returns 2 after a pickup attempt, 1 when a stage or scene change
	 * starts, and otherwise 0.
	 */
	public int checkCollisions(boolean attacking, boolean interact) {
        boolean inHitFrame = attacking;
        if (attacking) {
            boolean inRange = false;
            // A hit counts only on the frames listed in hitFrames for the current phase.
            for (int i = 0; i < hitFrames[phase - 11].length; i++) {
                if (player.frameIndex == hitFrames[phase - 11][i]) {
                    inRange = true;
                    break;
                }
            }
            inHitFrame = inRange;
        }
        // The attack box is the player's box widened by stats column 0 on the facing side and
        // raised by column 1; phase 13 lowers the bottom instead, and its -20 adds 20 px below.
        // Phase 24 reaches 20 px forward and 10 px up.
        int box1Left = player.posX + player.hitX1;
        if (inHitFrame) {
            box1Left -= player.facingLeft ? stats[phase - 11][0] : 0;
        }
        int box1Right = player.posX + player.hitX2;
        if (inHitFrame) {
            box1Right += !player.facingLeft ? stats[phase - 11][0] : 0;
        }
        int box1Top = player.posY + player.hitY1;
        if (inHitFrame && phase != 13) {
            box1Top -= stats[phase - 11][1];
        }
        int box1Bottom = player.posY + player.hitY2;
        if (inHitFrame) {
            if (phase != 13) {
                box1Bottom += 0;
            } else {
                box1Bottom -= stats[phase - 11][1];
            }
        }
        boolean chainCounted = false;
        int result = 0;
        for (int i = 0; i < liveCount; i++) {
            Actor other = liveActors[i];
            // Only active actors on the player's lane that are in play for the current group are
            // tested.
            if (other != null && other != player && other.active && other.lane == player.lane && (other.groupId == -1 || other.groupId == currentGroup)) {
                int otherLeft = other.posX + other.hitX1;
                int otherRight = other.posX + other.hitX2;
                int otherTop = other.posY + other.hitY1;
                int otherBottom = other.posY + other.hitY2;
                boolean enemyAttacking = false;
                // attacking enemies reach further forward
                switch (other.kind) {
                    // Kind 1 in state 17 reaches 35 px on frames 1 and 4 and 20 px otherwise;
                    // kinds 7 to 12 reach 20 px from state 15 up. An enemy with the flag clear
                    // extends toward smaller X, matching its movement convention. enemyAttacking
                    // marks the enemy as attacking.
                    case 1:
                        if (other.animState == 17 && (other.frameIndex == 1 || other.frameIndex == 4)) {
                            enemyAttacking = true;
                            otherLeft -= other.facingLeft ? 0 : 35;
                            otherRight += !other.facingLeft ? 0 : 35;
                            break;
                        }
                        if (other.animState == 17) {
                            enemyAttacking = true;
                            otherLeft -= other.facingLeft ? 0 : 20;
                            otherRight += !other.facingLeft ? 0 : 20;
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if (other.animState >= 15) {
                            enemyAttacking = true;
                            otherLeft -= other.facingLeft ? 0 : 20;
                            otherRight += !other.facingLeft ? 0 : 20;
                        }
                        break;
                    default:
                        break;
                }
                if (GameCanvas.rectsOverlap(box1Left, box1Top, box1Right, box1Bottom, otherLeft, otherTop, otherRight, otherBottom)) {
                    if (inHitFrame) {
                        switch (other.kind) {
                            case 1:
                            case 2:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                // Enemies in states 3, 11 and 12 cannot be hit.
                                if (other.animState != 3 && other.animState != 11 && other.animState != 12) {
                                    target = other;
                                    if (comboHits < 99) {
                                        comboHits++;
                                    }
                                    comboTimer = 20;
                                    int damageValue = calcDamage(player.animState, other);
                                    // The weapon's critical chance (column 12) can double the
                                    // damage again: item 0 has 10%, and a critical fifth combo hit
                                    // deals four times the roll.
                                    if (player.animState <= 26) {
                                        int critRoll = GameCanvas.randomRange(1, 100);
                                        if (equipSlots[8] >= 0 && itemDef[equipSlots[8]][12] > 0 && critRoll <= itemDef[equipSlots[8]][12]) {
                                            damageValue <<= 1;
                                            other.critical = true;
                                        }
                                    }
                                    // The first hit inside powerWindow turns power mode on and
                                    // restarts the indicator.
                                    if (powerWindow > 0 && !powerMode) {
                                        powerWindow = 0;
                                        blockCount = 0;
                                        powerMode = true;
                                        if (powerIndicator != null) {
                                            powerIndicator.setAnimation(0, true);
                                        }
                                    }
                                    if (powerMode && !other.counterArmed) {
                                        other.counterArmed = true;
                                    }
                                    // The 15th combo hit also opens powerWindow.
                                    if (comboHits == 15 && powerWindow <= 0) {
                                        powerWindow = 20;
                                    }
                                    other.hpCurrent -= damageValue;
                                    other.lastDamage = damageValue;
                                    other.hitFlash = 5;
                                    // An enemy not in an attack state (below 14) is interrupted
                                    // into state 2.
                                    if (other.animState < 14) {
                                        other.speedX = 0;
                                        other.speedY = 0;
                                        other.setAnimation(2, true);
                                    }
                                    // The hit effect appears on the side of the enemy's box nearer
                                    // the player, 10 px above its bottom.
                                    spawn(5, 1, player.facingLeft, false, other.posX + (player.posX > other.posX ? other.hitX2 : other.hitX1), other.posY + other.hitY2 - 10, 0, 0, 0, other.lane);
                                    switch (player.animState) {
                                        // Phase 11 pushes the enemy the way the player faces at 12
                                        // px per tick into state 9, and the player recoils on the
                                        // next tick.
                                        case 11:
                                            if (other.animState < 14 && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.speedX = other.facingLeft ? player.facingLeft ? -3072 : 3072 : player.facingLeft ? 3072 : -3072;
                                                other.setAnimation(9, true);
                                            }
                                            other.strikeCount++;
                                            recoiling = true;
                                            break;
                                        case 12:
                                            // Phase 12 launches the enemy 3 px per tick forward
                                            // and 12 px per tick up into state 6, which leads to
                                            // state 3.
                                            if (((other.kind <= 1 && other.animState <= 16) || (other.kind > 1 && other.animState <= 14)) && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.speedX = other.facingLeft ? player.facingLeft ? -768 : 768 : player.facingLeft ? 768 : -768;
                                                other.speedY = -3072;
                                                other.setAnimation(6, true);
                                            }
                                            other.strikeCount++;
                                            break;
                                        case 13:
                                            // Phase 13 slams the enemy down at 20 px per tick into
                                            // state 7, which bounces when it lands.
                                            if (other.animState < 14 && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.speedY = 5120;
                                                other.speedX = other.facingLeft ? player.facingLeft ? -1280 : 1280 : player.facingLeft ? 1280 : -1280;
                                                other.setAnimation(7, true);
                                            }
                                            other.strikeCount++;
                                            break;
                                        case 15:
                                            // Phase 15 uses computeArc only for its vertical
                                            // speed: distance 50 gives -3584, and 20 gives -2048
                                            // for kind 13.
                                            if (((other.kind <= 1 && other.animState <= 16) || (other.kind > 1 && other.animState <= 14)) && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.attackKind = 2;
                                                other.setAnimation(6, true);
                                                if (other.kind == 13) {
                                                    computeArc(20, 0);
                                                } else {
                                                    computeArc(50, 0);
                                                }
                                                other.speedX = other.facingLeft ? player.facingLeft ? -768 : 768 : player.facingLeft ? 768 : -768;
                                                other.speedY = arcSpeedY;
                                            }
                                            break;
                                        case 16:
                                            // Phase 16 throws the enemy away from the player at 40
                                            // px per tick in state 4, non-solid so it neither
                                            // falls nor stops at the scroll limits.
                                            if (((other.kind <= 1 && other.animState <= 16) || (other.kind > 1 && other.animState <= 14)) && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.attackKind = 0;
                                                other.solid = false;
                                                other.setAnimation(4, true);
                                                other.speedY = 0;
                                                other.speedX = other.facingLeft ? player.posX > other.posX ? -10240 : 10240 : player.posX > other.posX ? 10240 : -10240;
                                            }
                                            break;
                                        case 17:
                                            // Phase 17 launches higher: distance 80 gives -4608,
                                            // and 20 gives -2048 for kind 13, with 1.5 px per tick
                                            // sideways.
                                            if (((other.kind <= 1 && other.animState <= 16) || (other.kind > 1 && other.animState <= 14)) && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.attackKind = 1;
                                                other.setAnimation(6, true);
                                                if (other.kind == 13) {
                                                    computeArc(20, 0);
                                                } else {
                                                    computeArc(80, 0);
                                                }
                                                other.speedY = arcSpeedY;
                                                other.speedX = other.facingLeft ? player.facingLeft ? -384 : 384 : player.facingLeft ? 384 : -384;
                                            }
                                            break;
                                        case 18:
                                        case 20:
                                            // Chain hits freeze both sides for 2 ticks.
                                            // chainCounted makes a swing that hits several enemies
                                            // advance comboCount only once.
                                            this.freezeTimer = 2;
                                            other.freezeTimer = 2;
                                            other.strikeCount++;
                                            if (!chainCounted) {
                                                comboCount++;
                                                lastHitFrame = GameCanvas.frameCount;
                                                chainCounted = true;
                                            }
                                            break;
                                        case 19:
                                            if (other.animState < 14 && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.speedX = other.facingLeft ? player.facingLeft ? -768 : 768 : player.facingLeft ? 768 : -768;
                                                other.setAnimation(9, true);
                                            }
                                            other.strikeCount++;
                                            if (!chainCounted) {
                                                comboCount++;
                                                lastHitFrame = GameCanvas.frameCount;
                                                chainCounted = true;
                                            }
                                            break;
                                        case 21:
                                            // Phase 21 ends the caster chain: it pushes the enemy
                                            // at 12 px per tick and puts comboCount back to 0.
                                            if (other.animState < 14 && other.cooldownB <= 0 && other.kind <= 13) {
                                                other.speedX = other.facingLeft ? player.facingLeft ? -3072 : 3072 : player.facingLeft ? 3072 : -3072;
                                                other.setAnimation(9, true);
                                            }
                                            other.strikeCount++;
                                            comboCount = 0;
                                            break;
                                        case 22:
                                            this.freezeTimer = 2;
                                            other.freezeTimer = 2;
                                            break;
                                        case 24:
                                        case 25:
                                            this.freezeTimer = 2;
                                            other.freezeTimer = 2;
                                            other.strikeCount++;
                                            if (!chainCounted) {
                                                comboCount++;
                                                lastHitFrame = GameCanvas.frameCount;
                                                chainCounted = true;
                                            }
                                            break;
                                        case 26:
                                            // Phase 26 finishes the normal chain and clears
                                            // comboCount, comboHits, comboTimer and power mode.
                                            this.freezeTimer = 2;
                                            other.freezeTimer = 2;
                                            other.strikeCount++;
                                            comboCount = 0;
                                            other.speedX = 0;
                                            comboTimer = 0;
                                            comboHits = 0;
                                            powerMode = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    // After hitsToFlip hits, outside hardMode and power mode, the
                                    // enemy turns toward the player, and kinds 2 and 7 to 13
                                    // counterattack through state 14.
                                    if (other.strikeCount >= other.hitsToFlip && !hardMode && !powerMode) {
                                        other.facingLeft = player.facingLeft;
                                        other.strikeCount = 0;
                                        switch (other.kind) {
                                            case 2:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                other.speedX = 0;
                                                other.speedY = 0;
                                                other.startAction(14, 15, true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Experience gets an extra expValue / 10 per 5 combo hits,
                                    // times expMultiplier: expValue 50 with 12 combo hits gives (50 + 2
                                    // * 5) * expMultiplier.
                                    if (other.hpCurrent <= 0) {
                                        other.speedX = 0;
                                        other.speedY = 0;
                                        other.setAnimation(3, true);
                                        exp += (other.expValue + comboHits / 5 * (other.expValue / 10)) * GameCanvas.expMultiplier;
                                        // dropId picks the drop tier. solid lets the body fall,
                                        // and hpCurrent 0 tells handleFall not to reward a fall
                                        // again.
                                        rewardKill(other.kind, other.posX, other.posY, other.lane, other.dropId);
                                        other.solid = true;
                                        other.hpCurrent = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (other.kind) {
							case 1:
							case 2:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                // Contact is ignored while guarded, while the player dashes,
                                // changes lanes, uses a skill or caster command, chains 18 to 21
                                // or is dead, and against enemies that cannot be hit.
                                if (this.guardTimer <= 0 && phase != 7 && phase != 8 && phase != 18 && phase != 19 && phase != 20 && phase != 21 && phase != 11 && phase != 12 && phase != 13 && phase != 4 && phase != 15 && phase != 17 && phase != 16 && other.animState != 3 && other.animState != 11 && other.animState != 12) {
                                    if (enemyAttacking) {
                                        if (phase == 5) {
                                            // blocking an attack
                                            if (powerMode) {
                                                powerMode = false;
                                            }
                                            // A block counts toward power, refills 40% of
                                            // maxStamina (84 of 210) and, except against kind 1,
                                            // staggers the enemy and gives the player 15 ticks of
                                            // knockTimer.
                                            blockCount++;
                                            changePhase(6);
                                            if (hardMode) {
                                                stamina += (maxStamina * 40) / 100;
                                            } else {
                                                stamina += (maxStamina * 40) / 100;
                                            }
                                            stamina = Math.min(stamina, maxStamina);
                                            switch (other.kind) {
                                                case 1:
                                                    break;
                                                default:
                                                    if (powerIndicator != null) {
                                                        powerIndicator.setAnimation(1, true);
                                                    }
                                                    this.knockTimer = 15;
                                                    other.setAnimation(2, true);
                                                    break;
                                            }
                                            spawn(28, 0, player.facingLeft, false, player.posX + (player.facingLeft ? -15 : 15), player.posY - 15, 0, 0, 0, player.lane);
                                        } else if (phase == 6) {
                                            // In the block recoil phase 6, only the frame 4 strike
                                            // of kind 1 is blocked again.
                                            switch (other.kind) {
                                                case 1:
                                                    if (other.animState == 17 && other.frameIndex == 4) {
                                                        if (powerIndicator != null) {
                                                            powerIndicator.setAnimation(1, true);
                                                        }
                                                        changePhase(6);
                                                        this.knockTimer = 15;
                                                        other.setAnimation(2, true);
                                                        spawn(28, 0, player.facingLeft, false, player.posX + (player.facingLeft ? -15 : 15), player.posY - 15, 0, 0, 0, player.lane);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // Unblocked, kind 1 hurts only on frames 1 and 4 of
                                            // its attack.
                                            switch (other.kind) {
                                                case 1:
                                                    if (other.frameIndex == 1 || other.frameIndex == 4) {
                                                        spawn(5, 0, other.posX < player.posX, false, player.posX + (other.posX > player.posX ? player.hitX1 : player.hitX2), player.posY, 0, 0, 0, player.lane);
                                                        takeDamage(other);
                                                    }
                                                    break;
                                                default:
                                                    spawn(5, 0, other.posX < player.posX, false, player.posX + (other.posX > player.posX ? player.hitX1 : player.hitX2), player.posY, 0, 0, 0, player.lane);
                                                    takeDamage(other);
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Touching an enemy that is not attacking stops it in
                                        // state 1 and still deals its contactDamage.
                                        other.speedX = 0;
                                        other.speedY = 0;
                                        other.setAnimation(1, true);
                                        takeDamage(other);
                                    }
                                }
                                break;
                            case 14:
                                // Kind 14 hurts only in state 0, kind 15 in any state.
                                if (this.guardTimer <= 0 && phase != 7 && phase != 8 && other.animState == 0) {
                                    takeDamage(other);
                                }
                                break;
                            case 15:
                                if (this.guardTimer <= 0 && phase != 7 && phase != 8) {
                                    takeDamage(other);
                                }
                                break;
                            case 16:
                                // A pickup returns 2 whenever interact is set; it disappears only
                                // when addItem accepts it.
                                if (interact) {
                                    if (addItem(other.animState, other.params[0], 1, false)) {
                                        other.active = false;
									}
									return 2;
								}
								break;
                            case 18:
								// Kinds 18, 19 and 26 show the prompt on contact and, on interact,
								// run script itemId in scene 8 with dialogOverWorld set.
								showPrompt(false);
								if (interact) {
									ResourceStore.loadScript(other.itemId);
									GameCanvas.dialogOverWorld = true;
									GameCanvas.setScene(8);
									return 1;
								}
								break;
							case 19:
								showPrompt(false);
								if (interact) {
									ResourceStore.loadScript(other.itemId);
									GameCanvas.dialogOverWorld = true;
									GameCanvas.setScene(8);
									return 1;
								}
								break;
							case 23:
								switch (other.animState) {
									// A state 0 trigger runs its script once on contact, without
									// any interaction.
									case 0:
										other.active = false;
										ResourceStore.loadScript(other.itemId);
										GameCanvas.dialogOverWorld = true;
										GameCanvas.setScene(8);
										return 1;
									case 1:
                                        // scroll limits open up for the next area
                                        if (other.params[2] >= currentGroup) {
                                            // params[0] to params[2] are the new minX, maxX and
                                            // group; a trigger for an earlier group stays active
                                            // and does nothing.
                                            GameCanvas.mapMinX = other.params[0];
                                            GameCanvas.mapMaxX = other.params[1];
                                            currentGroup = other.params[2];
                                            // mapMaxX is capped at the map width in pixels: 40
                                            // columns of 16 px cap it at 640.
                                            GameCanvas.mapMaxX = Math.min(GameCanvas.mapMaxX, GameCanvas.mapColumns * GameCanvas.tileWidth);
                                            other.active = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 25:
								// Kind 25 opens the save scene 11 with paidSave false, where the
								// crystal in useItem sets it true.
								showPrompt(false);
								if (interact) {
									GameCanvas.paidSave = false;
									GameCanvas.setScene(11);
									return 1;
								}
								break;
							case 26:
								showPrompt(false);
								if (interact) {
									GameCanvas.dialogOverWorld = true;
									ResourceStore.loadScript(other.itemId);
									GameCanvas.setScene(8);
									return 1;
								}
								break;
							case 32:
                                if (this.guardTimer <= 0 && phase != 7 && phase != 8) {
                                    takeDamage(other);
                                }
                                break;
                            case 33:
                                if (this.guardTimer <= 0 && phase != 7 && phase != 8) {
                                    takeDamage(other);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
			}
		}
		return result;
	}

	/**
	 * Lands the player on its lane's floor, then tests collisions and starts a fall when nothing
	 * holds it up. It reads player's fields, so it is meant to run for the player.
	 */
	public void clampToTerrain() {
        int left = player.posX + player.hitX1;
        int right = player.posX + player.hitX2;
        int top = player.posY + player.hitY1;
        int bottom = player.posY + player.hitY2;
        // Every tile under the hit box is checked; a tile whose value equals the player's lane is
        // its floor.
        int colStart = left / GameCanvas.tileWidth;
        int rowStart = top / GameCanvas.tileHeight;
        int colEnd = right / GameCanvas.tileWidth;
        int rowEnd = bottom / GameCanvas.tileHeight;
        boolean noGround = true;
		for (int col = colStart; col <= colEnd; col++) {
            if (col >= 0 && col < GameCanvas.mapColumns) {
                for (int row = rowStart; row <= rowEnd; row++) {
                    if (row >= 0 && row < GameCanvas.mapRows) {
                        byte tile = GameCanvas.mapTiles[(row * GameCanvas.mapColumns) + col];
                        if (tile > -1) {
                            switch (tile) {
                                case 0:
                                case 1:
                                case 2:
                                    // Landing needs the floor row's top to lie between last tick's
                                    // heroY and the current posY, so only a downward crossing
                                    // lands. With 16 px tiles and row 7, heroY 110 and posY 114
                                    // land; posY is then set to laneY, not to the row top.
                                    if (player.lane == tile && heroY <= row * GameCanvas.tileHeight && player.posY >= row * GameCanvas.tileHeight) {
                                        player.speedY = 0;
                                        player.posY = laneY[player.lane];
                                        // Landing turns a finished one-shot animation, or a fall,
                                        // into standing, except in block, death, lane change and
                                        // phase 15.
                                        if ((!player.loop && player.animDone && phase != 5 && phase != 4 && phase != 8 && phase != 15) || phase == 10) {
                                            changePhase(2);
                                        }
                                        noGround = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Hit-stop skips the collision and falling checks.
        if (this.freezeTimer > 0) {
            return;
        }
        if (phase == 22 && player.animDone) {
            changePhase(10);
        }
		// From phase 11 up the attack box is tested; below it, contact damage and objects are.
		if (checkCollisions(phase >= 11, false) == -1) {
			noGround = false;
		} else {
			exitGate = null;
		}
		// A player with no floor under it and not rising starts falling, except during the air
		// attack, death, lane change and phases 15, 13 and 12; a finished air attack always falls.
		if ((noGround && player.speedY >= 0 && phase != 22 && phase != 4 && phase != 8 && phase != 15 && phase != 13 && phase != 12) || (phase == 22 && player.animDone)) {
			changePhase(10);
		}
	}

	/**
	 * airborne is set for every solid actor and cleared only on landing on its own lane's floor.
	 * updateMonster and updateBoss wait for it to clear before changing state.
	 */
	public void handleFall(boolean checkLanding) {
        if (this.solid) {
            this.airborne = true;
        }
        switch (this.kind) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // fell out of the view: counts as defeated, once
                if (this.active && this.posY + this.hitY1 > GameCanvas.mapMaxY + 116 + 1) {
                    this.active = false;
                    // A fall counts as a kill: experience is awarded and loot drops, unless the
                    // enemy was already beaten (hp 0) before it fell. The last enemy removed opens
                    // the right scroll limit and reveals the chest.
                    if (this.hpCurrent > 0) {
                        exp += this.expValue * GameCanvas.expMultiplier;
                        rewardKill(this.kind, this.posX, this.posY, this.lane, this.dropId);
                    }
                    if (countEnemies(true) == 0) {
                        GameCanvas.mapMaxX = GameCanvas.mapLimitX;
                        enableChest();
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // Landing probes only the tile at posX, posY; kind 13 in states 7 and 13 uses its box
        // bottom. Unlike clampToTerrain, any actor inside its lane's floor tile lands at once.
        int column = this.posX / GameCanvas.tileWidth;
        int rowValue;
        switch (this.kind) {
            case 13:
                if (this.animState != 7 && this.animState != 13) {
                    rowValue = this.posY / GameCanvas.tileHeight;
                    break;
                }
                rowValue = (this.posY + this.hitY2) / GameCanvas.tileHeight;
                break;
            default:
                rowValue = this.posY / GameCanvas.tileHeight;
                break;
        }
        if (column >= 0 && column < GameCanvas.mapColumns && rowValue >= 0 && rowValue < GameCanvas.mapRows) {
            byte tile = GameCanvas.mapTiles[(rowValue * GameCanvas.mapColumns) + column];
            if (tile > -1) {
                switch (tile) {
                    case 0:
                    case 1:
                    case 2:
                        if (this.lane == tile) {
                            this.speedY = 0;
                            this.airborne = false;
                            switch (this.kind) {
                                case 13:
                                    if (this.animState != 7 && this.animState != 13) {
                                        this.posY = laneY[this.lane];
                                        break;
                                    }
                                    // The slam states keep kind 13's box bottom on the lane.
                                    this.posY = laneY[this.lane] - this.hitY2;
                                    break;
                                default:
                                    this.posY = laneY[this.lane];
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * One enemy tick: falls and lands, pauses for hit-stop, runs the AI in state 0 and otherwise
	 * steps a reaction state machine that mostly waits for the animation to end on the ground
	 * before moving on.
	 */
	public void updateMonster() {
        if (this.groupId != currentGroup && this.groupId != -1) {
            return;
        }
        handleFall(false);
        if (this.freezeTimer > 0) {
            this.freezeTimer--;
            return;
        }
        if (!powerMode && this.counterArmed) {
            this.counterArmed = false;
        }
        if (this.hitFlash > 0) {
            this.hitFlash--;
        }
        switch (this.animState) {
            case 0:
                handleFall(true);
                this.actionTimer--;
                // aiMode selects the chase routine; aiGroup may then teleport (state 11 with a
                // kind 31 effect) toward a player one lane away within 10 px, or for aiGroup 2 two
                // lanes away within 40 px.
                switch (this.aiMode) {
                    case 0:
                        chaseClose();
                        break;
                    case 1:
                        chaseFar();
                        break;
                    case 2:
                        chaseMid();
                        break;
                    default:
                        break;
                }
                switch (this.aiGroup) {
                    case 1:
                        if (Math.abs(this.lane - player.lane) == 1 && Math.abs(player.posX - this.posX) < 10) {
                            this.speedX = 0;
                            setAnimation(11, true);
                            spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        }
                        return;
                    case 2:
                        if (Math.abs(player.lane - this.lane) == 2) {
                            if (Math.abs(player.posX - this.posX) < 40) {
                                this.speedX = 0;
                                setAnimation(11, true);
                                spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                            }
                            return;
                        }
                        if (Math.abs(player.lane - this.lane) == 1 && Math.abs(player.posX - this.posX) < 10) {
                            this.speedX = 0;
                            setAnimation(11, true);
                            spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                this.actionTimer--;
                // State 1 idles until its animation ends on the ground.
                if (this.animDone && !this.airborne) {
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(0, true);
                }
                break;
            case 3:
                if (this.animDone && !this.airborne) {
                    // At the end of the down state a beaten enemy is removed: combo cleared,
                    // summons released, death effect spawned, and the area opened if it was the
                    // last. Otherwise it gets up through state 5.
                    if (this.hpCurrent <= 0) {
                        comboTimer = 0;
                        comboHits = 0;
                        powerMode = false;
                        if (target == this) {
                            target = null;
                        }
                        this.solid = true;
                        if (this.summonIds[0] != -1) {
                            releaseSummons();
                        }
                        spawn(30, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.active = false;
                        if (countEnemies(true) == 0) {
                            GameCanvas.mapMaxX = GameCanvas.mapLimitX;
                            enableChest();
                        }
                        break;
                    }
                    comboTimer = 0;
                    comboHits = 0;
                    setAnimation(5, true);
                }
                break;
            case 4:
                // throwDistance totals whole pixels travelled. At 40 px per tick the throw ends on the
                // fourth tick at 160, unless a view edge first bounces it back at 10 px per tick
                // into state 8.
                this.throwDistance += this.speedX >> 8;
                if (this.posX + this.hitX2 >= GameCanvas.cameraX + 128) {
                    this.speedX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameCanvas.cameraX + 128 - this.hitX2;
                    setAnimation(8, true);
                    this.solid = true;
                    this.throwDistance = 0;
                    break;
                }
                if (this.posX + this.hitX1 <= GameCanvas.cameraX) {
                    this.speedX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameCanvas.cameraX - this.hitX1;
                    setAnimation(8, true);
                    this.solid = true;
                    this.throwDistance = 0;
                    break;
                }
                if (this.throwDistance > -128 && this.throwDistance < 128) {
                    break;
                }
                this.speedX = 0;
                this.throwDistance = 0;
                setAnimation(3, true);
                this.solid = true;
                break;
            case 5:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(0, true);
                }
                break;
			case 6:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					setAnimation(3, true);
				}
				break;
			case 7:
                // State 7 bounces on landing at 6 px per tick away from the player and up, then
                // settles in state 13.
                if (!this.airborne) {
					this.speedX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
					this.speedY = -1536;
					setAnimation(13, true);
				}
                break;
            case 8:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					setAnimation(5, true);
				}
				break;
			case 9:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					setAnimation(10, true);
				}
				break;
			case 10:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					setAnimation(0, true);
				}
				break;
			case 11:
                this.speedX = 0;
                if (this.animDone && !this.airborne) {
                    // reappear next to the player
                    if (this.aiGroup == 1) {
                        // aiGroup 1 moves onto the player's lane, 40 px inward when the player is
                        // near a scroll limit, otherwise 35 or 45 px to a random side.
                        this.lane = player.lane;
                        if (player.posX <= GameCanvas.mapMinX + 50) {
                            this.posX = player.posX + 40;
                        } else if (player.posX >= GameCanvas.mapMaxX - 50) {
                            this.posX = player.posX - 40;
                        } else {
                            int randomSide = GameCanvas.randomRange(0, 3);
                            if (randomSide == 0) {
                                this.posX = player.posX + (player.facingLeft ? 45 : -45);
                            } else if (randomSide == 1) {
                                this.posX = player.posX + (player.facingLeft ? -45 : 45);
                            } else if (randomSide == 2) {
                                this.posX = player.posX + (player.facingLeft ? 35 : -35);
                            } else if (randomSide == 3) {
                                this.posX = player.posX + (player.facingLeft ? -35 : 35);
                            }
                        }
                    } else if (this.aiGroup == 2) {
                        // aiGroup 2 steps one lane toward the player, and only when it started one
                        // lane away does it also take a spot by the player. From lane 0 with the
                        // player in lane 2 it arrives in lane 1 at the same X.
                        if (Math.abs(player.lane - this.lane) == 2) {
                            this.lane += player.lane > this.lane ? 1 : -1;
                        } else if (Math.abs(player.lane - this.lane) == 1) {
                            this.lane += player.lane > this.lane ? 1 : -1;
                            if (player.posX <= GameCanvas.mapMinX + 50) {
                                this.posX = player.posX + 40;
                            } else if (player.posX >= GameCanvas.mapMaxX - 50) {
                                this.posX = player.posX - 40;
                            } else {
                                int randomSide = GameCanvas.randomRange(0, 3);
                                if (randomSide == 0) {
                                    this.posX = player.posX + (player.facingLeft ? 45 : -45);
                                } else if (randomSide == 1) {
                                    this.posX = player.posX + (player.facingLeft ? -45 : 45);
                                } else if (randomSide == 2) {
                                    this.posX = player.posX + (player.facingLeft ? 35 : -35);
                                } else if (randomSide == 3) {
                                    this.posX = player.posX + (player.facingLeft ? -35 : 35);
                                }
                            }
                        }
                    }
                    // Both teleports put the actor on its lane's Y and spawn the kind 31 effect
                    // again for the arrival.
                    this.posY = laneY[this.lane];
                    spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    setAnimation(12, true);
                }
                break;
            case 12:
                this.speedX = 0;
                if (this.animDone && !this.airborne) {
					setAnimation(0, true);
				}
				break;
			case 13:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					this.speedY = 0;
					this.posY = laneY[this.lane];
					setAnimation(0, true);
				}
				break;
			case 14:
                if (this.animDone && !this.airborne) {
					this.speedX = 0;
					// Kind 13 fires a kind 32 at the spot stored when the attack began; kind 2
					// lunges at three times its walkSpeed.
					if (this.kind == 13) {
                        spawn(32, 0, false, false, this.targetX, this.targetY, 0, 0, this.contactDamage, this.lane);
					} else if (this.kind == 2) {
                        this.speedX = this.walkSpeed * 3;
                    }
					setAnimation(15, true);
				}
				break;
			case 15:
				if (this.animDone && !this.airborne) {
                    // Kind 2 keeps moving at walkSpeed after the lunge.
                    if (this.kind != 2) {
                        this.speedX = 0;
                    } else {
                        this.speedX = this.walkSpeed;
                    }
                    setAnimation(1, true);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Reactivates at full hp each inactive actor whose index is listed in summonIds. Kind 8 brings
	 * only the first one onto its own lane and spot. Other kinds place slots 0-2 20 px left of the
	 * view and 3-5 20 px right of it, clamped to the scroll limits, and leave lane and Y as they
	 * were.
	 */
	public void releaseSummons() {
        if (this.kind == 8) {
            for (int i = 0; i < actorCount; i++) {
                if (this.summonIds[0] == actors[i].index && !actors[i].active) {
                    actors[i].active = true;
					actors[i].hpCurrent = actors[i].hpFull;
					actors[i].lane = this.lane;
					actors[i].posX = this.posX;
					actors[i].posY = laneY[this.lane];
				}
			}
		} else {
			for (int slot = 0; slot < this.summonIds.length; slot++) {
				for (int i = 0; i < actorCount; i++) {
                    if (this.summonIds[slot] == actors[i].index && !actors[i].active) {
                        actors[i].active = true;
                        actors[i].hpCurrent = actors[i].hpFull;
                        if (slot < 3) {
                            actors[i].posX = GameCanvas.clamp(GameCanvas.cameraX - 20, GameCanvas.mapMinX, GameCanvas.mapMaxX);
                        } else {
                            actors[i].posX = GameCanvas.clamp(GameCanvas.cameraX + 128 + 20, GameCanvas.mapMinX, GameCanvas.mapMaxX);
                        }
                    }
                }
            }
        }
    }

	public void updateSummon() {
        if (this.groupId != currentGroup && this.groupId != -1) {
            return;
        }
        switch (this.kind) {
			// Kind 14 cycles through idle 1, active 0 and hurt 2: state 1 waits thinkDelay ticks
			// and state 0 plays once. It is removed as soon as it is in state 3 without hp,
			// without waiting for the animation.
			case 14:
                handleFall(false);
                if (this.freezeTimer > 0) {
                    this.freezeTimer--;
					return;
                }
                // A retreating kind 14 leaves once retreatTimer reaches 0.
                if (this.retreating) {
                    if (this.retreatTimer <= 0) {
                        this.active = false;
						this.retreating = false;
                        return;
                    }
					if (this.retreatTimer > 0) {
						this.retreatTimer--;
					}
                }
				this.actionTimer--;
				if (this.hitFlash > 0) {
					this.hitFlash--;
				}
				if (this.animState == 3) {
					if (this.hpCurrent <= 0) {
						comboTimer = 0;
						comboHits = 0;
						powerMode = false;
						if (target == this) {
							target = null;
						}
						if (this.summonIds[0] != -1) {
							releaseSummons();
						}
						spawn(30, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
						this.active = false;
						if (countEnemies(true) == 0) {
							GameCanvas.mapMaxX = GameCanvas.mapLimitX;
							enableChest();
						}
                    }
                } else if (this.animState == 2) {
                    if (this.animDone) {
                        setAnimation(1, false);
                    }
                } else if (this.animState == 1) {
                    if (this.actionTimer <= 0) {
                        this.actionTimer = this.thinkDelay;
                        setAnimation(0, false);
                    }
                } else if (this.animState == 0 && this.animDone) {
                    setAnimation(1, false);
                }
                break;
			case 15:
				if (this.animState == 0) {
					// Kind 15 waits until the player is within sightRange, shows the warning,
					// then charges along the player's lane at walkSpeed. Once past the far edge
					// of the view it releases its summons and disappears.
					if (Math.abs(player.posX - this.posX) <= this.sightRange) {
						showWarning();
						if (this.animDone) {
							if (player.posX > this.posX) {
								this.facingLeft = true;
							} else {
								this.facingLeft = false;
							}
							this.lane = player.lane;
							this.posY = laneY[this.lane];
							this.speedX = this.walkSpeed;
							setAnimation(1, true);
						}
					}
				} else if (this.animState == 1 && ((!this.facingLeft && this.posX <= GameCanvas.cameraX) || (this.facingLeft && this.posX >= GameCanvas.cameraX + 128))) {
					if (this.summonIds[0] != -1) {
						releaseSummons();
					}
					this.active = false;
				}
				break;
			default:
				break;
		}
	}

	public void syncWithHero() {
        this.lane = player.lane;
    }

	/**
	 * The hit, block, heal, death, teleport, strike and action effects all go inactive when their
	 * animation ends, so spawn can reuse them.
	 */
	public void updateHitEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	public void updateBlockEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	public void updateHealEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	public void updateDeathEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	/**
	 * Goes inactive once wholly past the view edge it is heading for. In state 0 it rolls at 2560,
	 * 10 px per tick, after its animation ends; state 1 stops it.
	 */
	public void updateRoller() {
        if ((!this.facingLeft && this.posX + this.hitX2 < GameCanvas.cameraX) || (this.facingLeft && this.posX + this.hitX1 > GameCanvas.cameraX + 128)) {
            this.speedX = 0;
            this.speedY = 0;
            this.active = false;
        }
        if (this.animState == 0) {
            if (this.animDone) {
                this.speedX = 2560;
            }
        } else if (this.animState == 1 && this.animDone) {
            this.speedX = 0;
        }
    }

	public void updateStrike() {
        if (this.animDone) {
            this.active = false;
        }
    }

	public void updateTeleportEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	/**
	 * Follows the player's X at Y 115, though draw places kind 6 at a fixed screen point. State 0,
	 * set when power mode starts, and state 1, set by a block, fall back to state 2 when power
	 * mode or knockTimer ends.
	 */
	public void updateFollower() {
        this.posX = player.posX;
        this.posY = 115;
        switch (this.animState) {
            case 0:
                if (!powerMode) {
                    setAnimation(2, true);
				}
				break;
			case 1:
				if (player.knockTimer <= 0) {
                    setAnimation(2, true);
                }
				break;
			default:
				break;
		}
	}

	/**
	 * When the caster's animation ends, the hold ends and a queued command runs if stamina covers
	 * its 25-point cost, otherwise the low-stamina message shows. pendingCommand is cleared either
	 * way.
	 */
	public void updateCaster() {
        switch (this.animState) {
            case 0:
                if (this.animDone) {
                    this.active = false;
                    holding = false;
					if (pendingCommand == -1) {
						break;
					}
					if (pendingCommand == 0) {
						if (stamina >= stats[5][2]) {
							changePhase(16);
						} else {
							GameCanvas.showMessage(messages[0]);
						}
					} else if (pendingCommand == 1) {
						if (stamina >= stats[6][2]) {
							changePhase(17);
						} else {
							GameCanvas.showMessage(messages[0]);
						}
					} else if (pendingCommand == 2) {
						if (stamina >= stats[4][2]) {
							changePhase(15);
						} else {
							GameCanvas.showMessage(messages[0]);
						}
					}
					pendingCommand = -1;
				}
				break;
			default:
				break;
		}
	}

	public void updateActionEffect() {
        if (this.animDone) {
            this.active = false;
        }
    }

	/**
	 * Kind 1 tick: the reaction states of updateMonster plus attacks chosen by aiWeights, summons
	 * at each fifth of health lost, a self-heal and a teleport that ignores aiGroup.
	 */
	public void updateBoss() {
        handleFall(true);
        if (this.freezeTimer > 0) {
            this.freezeTimer--;
            return;
        }
        if (!powerMode && this.counterArmed) {
            this.counterArmed = false;
        }
        if (this.hitFlash > 0) {
            this.hitFlash--;
        }
        // summons reinforcements at every fifth of health lost
        if (this.phaseIndex == 0 && this.hpCurrent <= (this.hpFull * 4) / 5) {
            if (this.summonIds[0] != -1) {
                releaseSummons();
            }
            // At most one threshold passes per tick; with hpFull 1000 they are 800, 600, 400 and
            // 200.
            this.phaseIndex++;
        } else if (this.phaseIndex == 1 && this.hpCurrent <= (this.hpFull * 3) / 5) {
            if (this.summonIds[0] != -1) {
                releaseSummons();
            }
            this.phaseIndex++;
        } else if (this.phaseIndex == 2 && this.hpCurrent <= (this.hpFull * 2) / 5) {
            if (this.summonIds[0] != -1) {
                releaseSummons();
            }
            this.phaseIndex++;
        } else if (this.phaseIndex == 3 && this.hpCurrent <= (this.hpFull * 1) / 5) {
            if (this.summonIds[0] != -1) {
                releaseSummons();
            }
            this.phaseIndex++;
        }
        int roll;
        switch (this.animState) {
            case 0:
                this.actionTimer--;
                // At or below a twentieth of hpFull it heals a fifth and pauses in state 1: with
                // hpFull 1000 it heals 200 once hp is 50 or less.
                if (this.hpCurrent <= this.hpFull / 20) {
                    this.actionTimer = this.thinkDelay;
                    this.speedX = 0;
					this.speedY = 0;
					this.hpCurrent += this.hpFull / 5;
					setAnimation(1, true);
					spawn(29, 0, this.facingLeft, false, this.posX, this.posY - 30, 0, 0, 0, this.lane);
					break;
				}
				// Within chaseRange on the player's lane it attacks when actionTimer allows, using
				// columns 0 to 2; no attack starts while counterArmed.
				if (Math.abs(player.posX - this.posX) <= this.chaseRange) {
					if (this.actionTimer <= 0 && this.lane == player.lane && !this.counterArmed) {
						this.facingLeft = player.posX > this.posX;
						this.actionTimer = this.thinkDelay;
						this.speedX = 0;
						this.speedY = 0;
                        roll = GameCanvas.randomRange(0, 99);
                        if (roll < aiWeights[0][0]) {
                            startAction(14, 17, true);
                        } else if (roll < aiWeights[0][1]) {
                            startAction(15, 18, true);
                        } else if (roll < aiWeights[0][2]) {
                            startAction(16, 19, true);
                        } else {
                            approachPlayer(false);
                        }
                    } else if (this.actionTimer > 0 && this.lane == player.lane && this.animDone) {
                        this.speedX = 0;
                        setAnimation(1, true);
                    } else {
                        approachPlayer(false);
                    }
                } else if (Math.abs(player.posX - this.posX) <= this.sightRange) {
                    if (this.actionTimer <= 0 && !this.counterArmed && this.lane == player.lane) {
                        this.facingLeft = player.posX > this.posX;
                        this.actionTimer = this.thinkDelay;
                        this.speedX = 0;
                        this.speedY = 0;
                        roll = GameCanvas.randomRange(0, 99);
                        if (roll < aiWeights[0][3]) {
                            startAction(14, 17, true);
                        } else if (roll < aiWeights[0][4]) {
                            startAction(15, 18, true);
                        } else if (roll < aiWeights[0][5]) {
                            startAction(16, 19, true);
                        } else {
                            approachPlayer(false);
                        }
                    } else {
                        approachPlayer(false);
                    }
                }
                // After that, a player two lanes away within 40 px or one lane away within 10 px
                // makes it teleport.
                if (Math.abs(player.lane - this.lane) == 2) {
                    if (Math.abs(player.posX - this.posX) < 40) {
                        this.speedX = 0;
                        setAnimation(11, true);
                        spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    }
                    break;
                }
                if (Math.abs(player.lane - this.lane) == 1 && Math.abs(player.posX - this.posX) < 10) {
                    this.speedX = 0;
                    setAnimation(11, true);
                    spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                }
                break;
            case 1:
                this.actionTimer--;
                if (this.animDone && !this.airborne) {
                    this.facingLeft = player.posX > this.posX;
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(0, true);
                    // After a hit, when strikeCount is a multiple of 5, 0 included, it
                    // counterattacks using columns 9 to 11.
                    if (this.strikeCount % 5 == 0) {
                        this.strikeCount = 0;
                        this.actionTimer = this.thinkDelay;
                        roll = GameCanvas.randomRange(0, 99);
                        if (roll < aiWeights[0][9]) {
                            startAction(14, 17, true);
                        } else if (roll < aiWeights[0][10]) {
                            startAction(15, 18, true);
                        } else if (roll < aiWeights[0][11]) {
                            startAction(16, 19, true);
                        } else {
                            approachPlayer(false);
                        }
                    }
                }
                break;
            case 3:
                if (this.animDone && !this.airborne) {
                    if (this.hpCurrent <= 0) {
                        comboTimer = 0;
                        comboHits = 0;
                        powerMode = false;
                        if (target == this) {
                            target = null;
                        }
                        this.solid = true;
                        spawn(30, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.active = false;
                        if (countEnemies(true) == 0) {
                            GameCanvas.mapMaxX = GameCanvas.mapLimitX;
                            enableChest();
                        }
                        break;
                    }
                    comboTimer = 0;
                    comboHits = 0;
                    setAnimation(5, true);
                }
                break;
            case 4:
                this.throwDistance += this.speedX >> 8;
                if (this.posX + this.hitX2 >= GameCanvas.cameraX + 128) {
                    this.speedX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameCanvas.cameraX + 128 - this.hitX2;
                    setAnimation(8, true);
                    this.solid = true;
                    this.throwDistance = 0;
                    break;
                }
                if (this.posX + this.hitX1 <= GameCanvas.cameraX) {
                    this.speedX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameCanvas.cameraX - this.hitX1;
                    setAnimation(8, true);
                    this.solid = true;
                    this.throwDistance = 0;
                    break;
                }
                if (this.throwDistance > -128 && this.throwDistance < 128) {
                    break;
                }
                this.speedX = 0;
                this.throwDistance = 0;
                setAnimation(3, true);
                this.solid = true;
                break;
            case 5:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(0, true);
                    this.actionTimer = this.thinkDelay;
                    roll = GameCanvas.randomRange(0, 99);
                    if (roll < aiWeights[0][6]) {
                        startAction(14, 17, true);
                    } else if (roll < aiWeights[0][7]) {
                        startAction(15, 18, true);
                    } else if (roll < aiWeights[0][8]) {
                        startAction(16, 19, true);
                    } else {
                        approachPlayer(false);
                    }
                }
                break;
            case 6:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(3, true);
                }
                break;
            case 7:
                if (!this.airborne) {
                    this.speedX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
                    this.speedY = -1536;
                    setAnimation(13, true);
                }
                break;
            case 8:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(5, true);
                }
                break;
            case 9:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(10, true);
                }
                break;
            case 10:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    setAnimation(0, true);
                }
                break;
            case 11:
                this.speedX = 0;
                if (this.animDone && !this.airborne) {
                    // The boss teleport steps one lane toward the player; only from one lane away
                    // does it also take a spot 50 or 65 px from the player.
                    if (Math.abs(player.lane - this.lane) == 2) {
                        this.lane += player.lane > this.lane ? 1 : -1;
                    } else if (Math.abs(player.lane - this.lane) == 1) {
                        this.lane += player.lane > this.lane ? 1 : -1;
                        if (player.posX <= GameCanvas.mapMinX + 65) {
                            this.posX = player.posX + 50;
                        } else if (player.posX >= GameCanvas.mapMaxX - 65) {
                            this.posX = player.posX - 50;
                        } else {
                            int randomSide = GameCanvas.randomRange(0, 3);
                            if (randomSide == 0) {
                                this.posX = player.posX + (player.facingLeft ? 50 : -50);
                            } else if (randomSide == 1) {
                                this.posX = player.posX + (player.facingLeft ? -50 : 50);
                            } else if (randomSide == 2) {
                                this.posX = player.posX + (player.facingLeft ? 65 : -65);
                            } else if (randomSide == 3) {
                                this.posX = player.posX + (player.facingLeft ? -65 : 65);
                            }
                        }
                    }
                    this.posY = laneY[this.lane];
                    spawn(31, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    setAnimation(12, true);
                }
                break;
            case 12:
                this.speedX = 0;
                if (this.animDone && !this.airborne) {
                    setAnimation(0, true);
                }
                break;
            case 13:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    this.speedY = 0;
					this.posY = laneY[this.lane];
					setAnimation(0, true);
				}
				break;
			case 14:
				if (this.animDone && !this.airborne) {
					// States 14 to 16 are wind-ups leading into the attacks 17, 18 and 19.
					setAnimation(17, true);
				}
				break;
			case 15:
				if (this.animDone && !this.airborne) {
                    setAnimation(18, true);
                    // A volley starts with params[0] = 5, so this actor needs a params array.
                    this.params[0] = 5;
                }
                break;
            case 16:
                if (this.animDone && !this.airborne) {
                    // The charge runs at 3072, 12 px per tick.
                    this.speedX = 3072;
                    setAnimation(19, true);
                }
                break;
            case 17:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    this.speedY = 0;
					setAnimation(1, true);
                    // Each attack may repeat with the chance in columns 12 to 14: 10, 0 and 10
                    // percent.
                    if (GameCanvas.randomRange(0, 99) < aiWeights[0][12]) {
                        startAction(14, 17, true);
                    }
                }
                break;
            case 18:
                if (this.animDone && !this.airborne) {
                    // params[0] counts the remaining projectiles of this volley
                    if (this.params[0] > 0) {
                        this.params[0]--;
                        // Each replay of state 18 fires a kind 33 roller 40 px ahead on the lane,
                        // five in all, before the boss returns to state 1.
                        spawn(33, 0, this.facingLeft, false, this.posX + (this.facingLeft ? 40 : -40), laneY[this.lane], 0, 0, this.contactDamage, this.lane);
                        setAnimation(18, true);
                        break;
                    }
                    this.speedX = 0;
                    this.speedY = 0;
					setAnimation(1, true);
                    if (GameCanvas.randomRange(0, 99) < aiWeights[0][13]) {
                        startAction(15, 18, true);
                    }
                }
                break;
            case 19:
                if (this.animDone && !this.airborne) {
                    this.speedX = 0;
                    this.speedY = 0;
					setAnimation(1, true);
                    if (GameCanvas.randomRange(0, 99) < aiWeights[0][14]) {
                        startAction(16, 19, true);
                    }
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Pickups only fall and land.
	 */
	public void updateDrop() {
        handleFall(false);
    }

	/**
	 * Kind 20 follows 20 px above the player's box top until actionTimer runs out.
	 */
	public void updateFloat() {
        this.actionTimer--;
        this.posX = player.posX;
        this.posY = player.posY + player.hitY1 - 20;
        if (this.actionTimer <= 0) {
            this.actionTimer = 0;
            this.active = false;
        }
    }

	/**
	 * In state 0 the actor is pinned 30 px left of the view's right edge and 58 px down until
	 * actionTimer runs out; enableChest sets it to 30.
	 */
	public void updateSign() {
        this.actionTimer--;
        switch (this.animState) {
            case 0:
                this.posX = GameCanvas.cameraX + 128 - 30;
                this.posY = GameCanvas.cameraY + 58;
                if (this.actionTimer <= 0) {
                    this.active = false;
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Pinned 60 px from the right edge of the view for actionTimer ticks, which showWarning sets
	 * to 30.
	 */
	public void updateWarning() {
        this.actionTimer--;
        this.posX = GameCanvas.cameraX + 128 - 60;
        this.posY = GameCanvas.cameraY + 80;
        if (this.actionTimer <= 0) {
            this.active = false;
        }
    }

	/**
	 * Needs the chest actor loaded; updateSign hides it after 30 ticks.
	 */
	public static void enableChest() {
        treasure.active = true;
        treasure.actionTimer = 30;
    }

	/**
	 * Needs the warning actor loaded; updateWarning hides it after 30 ticks.
	 */
	public static void showWarning() {
        warning.active = true;
        warning.actionTimer = 30;
    }

	/**
	 * Acts only when the attacker's facing flag equals the player's. It opens a 12-tick blockWindow
	 * in which pressing the opposite direction starts a block, and shows the hintIcon for 12 ticks in
	 * state 1 or 0 depending on the player's facing.
	 */
	public static void alertFrom(Actor actor) {
        if (actor.facingLeft == player.facingLeft) {
            blockWindow = 12;
            if (player.facingLeft) {
                hintIcon.setAnimation(1, true);
            } else {
                hintIcon.setAnimation(0, true);
            }
            hintIcon.actionTimer = 12;
            hintIcon.active = true;
        }
    }

	/**
	 * Shows hintIcon for 5 ticks: state 2 restarted on each call for an interaction, or state 3
	 * without a restart while stunned so its animation keeps running. Callers repeat it every tick
	 * while their condition lasts.
	 */
	public static void showPrompt(boolean whileStunned) {
        if (!whileStunned) {
            hintIcon.setAnimation(2, true);
            hintIcon.actionTimer = 5;
            hintIcon.active = true;
        } else {
            hintIcon.setAnimation(3, false);
            hintIcon.actionTimer = 5;
            hintIcon.active = true;
        }
    }

	/**
	 * Close-range AI for state 0. In reach on the player's lane, and not while the player changes
	 * lanes, the enemy stops and attacks when actionTimer allows; kind 13 records the target
	 * point. In sight, aiGroup decides whether it approaches. Otherwise an engaged enemy idles
	 * until actionTimer runs out and any other wanders.
	 */
	public void chaseClose() {
        if (Math.abs(this.posX - player.posX) <= this.chaseRange && this.lane == player.lane && phase != 8) {
            this.speedX = 0;
            this.engaged = true;
            if (this.actionTimer <= 0 && !this.counterArmed) {
                this.facingLeft = player.posX > this.posX;
                this.actionTimer = this.thinkDelay;
                if (this.kind == 13) {
                    this.targetX = player.posX;
                    this.targetY = laneY[player.lane];
                }
                startAction(14, 15, true);
            }
        } else if (Math.abs(this.posX - player.posX) <= this.sightRange) {
            if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) != 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) == 2) {
                if (this.engaged) {
                    this.speedX = 0;
                    setAnimation(1, false);
                    if (this.actionTimer <= 0) {
                        this.engaged = false;
                    }
                } else {
                    wander(this.solid);
                }
            } else if (this.aiGroup == 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 0 && player.lane == this.lane) {
                approachPlayer(false);
            } else if (this.engaged) {
                this.speedX = 0;
                setAnimation(1, false);
                if (this.actionTimer <= 0) {
                    this.engaged = false;
                }
            } else {
                wander(this.solid);
            }
        } else if (this.engaged) {
            this.speedX = 0;
            setAnimation(1, false);
            if (this.actionTimer <= 0) {
                this.engaged = false;
            }
        } else {
            wander(this.solid);
        }
    }

	/**
	 * Keeps its distance: after an attack, while actionTimer runs and it shares the player's lane,
	 * it backs away at double speed from a player within 100 px and otherwise stands. The rest
	 * follows chaseClose, except that it starts each tick stopped and always faces the player in
	 * reach.
	 */
	public void chaseFar() {
        if (this.actionTimer > 0 && this.lane == player.lane) {
            if (Math.abs(player.posX - this.posX) <= 100) {
                approachPlayer(true);
            } else {
                this.speedX = 0;
                this.speedY = 0;
                setAnimation(0, true);
            }
            return;
        }
        this.speedX = 0;
        this.speedY = 0;
        if (Math.abs(this.posX - player.posX) <= this.chaseRange && this.lane == player.lane && phase != 8) {
            this.engaged = true;
            this.facingLeft = player.posX > this.posX;
            this.speedX = 0;
            if (this.actionTimer <= 0 && !this.counterArmed) {
                this.actionTimer = this.thinkDelay;
                startAction(14, 15, true);
            }
        } else if (Math.abs(this.posX - player.posX) <= this.sightRange) {
            if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) != 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) == 2) {
                if (this.engaged) {
                    this.speedX = 0;
                    setAnimation(1, false);
                    if (this.actionTimer <= 0) {
                        this.engaged = false;
                    }
                } else {
                    wander(this.solid);
                }
            } else if (this.aiGroup == 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 0 && player.lane == this.lane) {
                approachPlayer(false);
            } else if (this.engaged) {
                this.speedX = 0;
                setAnimation(1, false);
                if (this.actionTimer <= 0) {
                    this.engaged = false;
                }
            } else {
                wander(this.solid);
            }
        } else if (this.engaged) {
            this.speedX = 0;
            setAnimation(1, false);
            if (this.actionTimer <= 0) {
                this.engaged = false;
            }
        } else {
            wander(this.solid);
        }
    }

	/**
	 * Like chaseClose, except that in reach it does not set its speed to 0 before the attack
	 * starts.
	 */
	public void chaseMid() {
        if (Math.abs(this.posX - player.posX) <= this.chaseRange && this.lane == player.lane && phase != 8) {
            this.engaged = true;
            if (this.actionTimer <= 0 && !this.counterArmed) {
                this.facingLeft = player.posX > this.posX;
                this.actionTimer = this.thinkDelay;
                if (this.kind == 13) {
                    this.targetX = player.posX;
                    this.targetY = laneY[player.lane];
                }
                startAction(14, 15, true);
            }
        } else if (Math.abs(this.posX - player.posX) <= this.sightRange) {
            if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) != 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 1 && Math.abs(player.lane - this.lane) == 2) {
                if (this.engaged) {
                    this.speedX = 0;
                    setAnimation(1, false);
                    if (this.actionTimer <= 0) {
                        this.engaged = false;
                    }
                } else {
                    wander(this.solid);
                }
            } else if (this.aiGroup == 2) {
                approachPlayer(false);
            } else if (this.aiGroup == 0 && player.lane == this.lane) {
                approachPlayer(false);
            } else if (this.engaged) {
                this.speedX = 0;
                setAnimation(1, false);
                if (this.actionTimer <= 0) {
                    this.engaged = false;
                }
            } else {
                wander(this.solid);
            }
        } else if (this.engaged) {
            this.speedX = 0;
            setAnimation(1, false);
            if (this.actionTimer <= 0) {
                this.engaged = false;
            }
        } else {
            wander(this.solid);
        }
    }

	/** Moves toward the player, or away from it at double speed when away is set. */
	public void approachPlayer(boolean away) {
        // walkSpeed is already shifted by 8, so a stored 2 moves 2 px per tick.
        this.speedX = away ? this.walkSpeed << 1 : this.walkSpeed;
        if (this.posX > player.posX) {
            this.facingLeft = away;
        } else {
            this.facingLeft = !away;
        }
    }

	/**
	 * Patrols only with a 5-entry params array; with any other it stands still.
	 */
	public void wander(boolean turns) {
        if (this.params.length == 5) {
            patrol(turns);
        } else {
            this.speedX = 0;
            this.speedY = 0;
        }
    }

	/**
	 * params holds two (a, b) segments and a speed in params[4], which must not be 0. Each segment
	 * lasts (a + b) / speed ticks, and the sign of that count sets the direction; it is horizontal
	 * when a has that sign, vertical otherwise. With turns the actor faces the way and moves at
	 * +speed; without, the speed is signed. {40, 0, -40, 0, 2} gives 20 ticks at 512 one way, then
	 * 20 back.
	 */
	public void patrol(boolean turns) {
        if (this.params == null || this.params.length != 5) {
            return;
        }
        int speed = Math.abs(this.params[4]);
        int direction = (this.params[this.pathIndex * 2] + this.params[(this.pathIndex * 2) + 1]) / speed;
        if (direction > 0) {
            if (this.params[this.pathIndex * 2] > 0) {
                if (turns) {
                    this.facingLeft = true;
                    this.speedX = speed << 8;
                } else {
                    this.speedX = speed << 8;
                }
            } else {
                this.speedY = speed << 8;
            }
        } else {
            if (this.params[this.pathIndex * 2] < 0) {
                if (turns) {
                    this.facingLeft = false;
                    this.speedX = speed << 8;
                } else {
                    this.speedX = -(speed << 8);
                }
            } else {
                this.speedY = (-speed) << 8;
            }
            direction = -direction;
        }
        // pathStep counts ticks within the segment; reaching its length moves to the next segment,
        // wrapping after the second.
        this.pathStep++;
        if (this.pathStep == direction) {
            this.pathStep = 0;
            this.pathIndex++;
        }
        if (this.pathIndex >= this.params.length / 2) {
            this.pathIndex = 0;
        }
    }
}
