/*
 * Runs the game on a full-screen MIDP Canvas: its own thread repaints about every 80 ms, and each
 * paint is sent by currentScene to one screen handler, such as splash, sound prompt, loader, title
 * menu, gameplay, status pages, scripted scenes or yes/no prompts. The handlers talk through
 * shared static fields: the scene index, the sceneFrame counter, menuCursor, menuAction, the key
 * bitmasks, the camera and textLines. changeScene resets the per-scene counters. Key events set
 * bits in keyState, and every paint turns them into one-frame presses. Level and startup loading
 * run one step per frame with sceneFrame as the step, and a single RMS record holds the save.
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
 * Nearly all state is static, so static helpers draw through the screen field that drawScene sets
 * at the start of each paint. They must only run during a paint.
 */
public class GameScreen extends Canvas implements Runnable{
	/**
	 * The chargeCode set here replaces the field's initial value, so every later
	 * LicenseChecker.verify call gets this one. Music players are created before the script data
	 * is loaded, and both happen before the first paint.
	 */
	public GameScreen(MIDlet owner){
		midlet = owner;
		instance = this;
		chargeCode = "130";
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadMusic();	//加载音乐
		DataLoader.load("/r.bin");
	}

	/**
	 * itemSlots holds triples of item id, count and quality, and an id of -1 marks an empty cell.
	 * equipSlots holds pairs of item id and quality. Here every bag cell and equipment slot is
	 * emptied, the map markers are cleared, and the equipment pair at index 8..9 gets item 0 with
	 * quality 2.
	 */
	public static void initNewGame(){
		//初始化物品栏和装备栏
		for (int i = 0; i < GameWorld.itemSlots.length; i+=3){
			GameWorld.itemSlots[i] = -1;
			GameWorld.itemSlots[i+1] = 0;
			GameWorld.itemSlots[i+2] = 0;
		}

		for (int i = 0; i < GameWorld.equipSlots.length; i++){
			GameWorld.equipSlots[i] = -1;
		}

		for (int i = 0; i < unlockedFlags.length; i++){
			unlockedFlags[i] = false;
		}

		GameWorld.equipSlots[8] = 0;
		GameWorld.equipSlots[9] = 2;
		GameWorld.foundKey = true;
		GameWorld.foundMap = true;
		GameWorld.foundOrb = true;
		GameWorld.foundRing = true;
		GameWorld.foundBook = true;
		GameWorld.hasBonus = false;
		GameWorld.level = 1;
		GameWorld.exp = 0;
		GameWorld.dodge = 0;
		GameWorld.critChance = 0;
		GameWorld.itemCount = 0;
		GameWorld.turns = 0;

		// resetStats has to run before the next two lines, so that hp and mp start full at the
		// freshly computed maxima.
		GameWorld.resetStats();
		GameWorld.hp = GameWorld.maxHp;
		GameWorld.mp = GameWorld.maxMp;
	}

	// 主循环
	public void run(){
		// The loop ends only when stopLoop clears running. While paused is set by hideNotify, it
		// just yields and paints nothing.
		while (running) {
			if (paused){
				Thread.yield();
			}else{
				// Each frame has an 80 ms budget, about 12 frames per second. serviceRepaints
				// blocks until paint has finished, so the time between the two timestamps is the
				// draw time.
				long nextFrame = System.currentTimeMillis()+80L;
				repaint();	//渲染
				frameStart = System.currentTimeMillis();
				sleepTime = (int)(frameStart+80L-nextFrame);
				serviceRepaints();
				frameTime = System.currentTimeMillis()-frameStart;
				// 每16帧统计一次帧率
				if ((frameCount&0xfL)==0L){
					// On the first sample lastFpsTime is still zero, so it is set to now. That
					// makes elapsed 0, and the fps update is skipped.
					if (lastFpsTime==0L)
						lastFpsTime = frameTime+frameStart;
					int elapsed = (int)(frameTime+frameStart-lastFpsTime);
					// Sixteen frames were drawn in elapsed ms. For example, 1280 ms gives
					// 16000/1280 = 12 fps.
					if (elapsed!=0)
						fps = 16000/elapsed;
					lastFpsTime = frameTime+frameStart;
				}
				// Busy-waits with yields until the 80 ms budget is used up, so fast frames do not
				// speed up the game.
				while (System.currentTimeMillis()<nextFrame){
					Thread.yield();
				}
				frameCount++;
			}
		}
		//退出游戏
		try{
			// openUrlOnExit is set only by drawExitScreen's select choice. The platform request is
			// made after the loop has ended, on this thread.
			if (openUrlOnExit)
				midlet.platformRequest("http://wap.portal.example");
		}catch (Exception e){
			e.printStackTrace();
		}
		// The MIDlet is destroyed through Game.instance, and that static reference is then
		// cleared.
		Game.instance.destroyApp(true);
		Game.instance = null;
	}

	/**
	 * Only clears the flag. run notices it after the current frame and then performs the exit
	 * steps.
	 */
	private static void stopLoop(){
		running = false;
	}

	/**
	 * keyState is cleared so that a key held while the app lost focus does not stay down. During
	 * gameplay (scene 3), this switches to the in-game pause menu. changeScene records 3 as
	 * previousScene, so the menu's continue item returns there.
	 */
	public void hideNotify(){
		paused = true;
		keyState = 0;
		if (currentScene==3){
			changeScene(1);
			setSubState(1);
			inGameMenu = true;
		}
		stopMusic();
	}

	/**
	 * Music is not restarted here. The pause menu's continue item does that with
	 * playMusic(currentSong).
	 */
	public void showNotify(){
		paused = false;
	}

	/**
	 * Every scene switch resets cursor, scroll, sceneFrame, the GameWorld state timers and
	 * menuAction (back to -1). It remembers the old scene in previousScene and picks a random
	 * loading-bar tip from textTable[46..69] inclusive.
	 */
	public static void changeScene(int scene){
		if (scene == 3){
			inGameMenu = false;
		}
		menuCursor = 0;
		listScroll = 0;
		previousScene = currentScene;
		currentScene = scene;
		sceneFrame = 0;
		GameWorld.stateTimer = 0;
		GameWorld.stateCounter = 0;

		menuAction = -1;
		tipIndex = randomBetween(46,69);
	}

	/**
	 * Exceptions are caught and printed, so one failed frame does not stop later paints.
	 */
	public void paint(Graphics g){
		try{
			drawScene(g);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * updateKeys runs first, so every handler in this frame sees the same set of newly pressed
	 * keys.
	 */
	public void drawScene(Graphics g){
		try{
			screen = g;
			g.setFont(font);
			updateKeys();
			switch (currentScene){
			case 0:
				// Scene 0 is level loading. Unless in tutorial mode, a spiral wipe first covers
				// the screen while menuAction is -1. Once the wipe's second pass is done, the wipe
				// is reset and menuAction becomes 0, so later frames go straight to loadStageStep.
				if (menuAction == -1 && !GameWorld.tutorialMode){
					updateSpiralWipe(true);
					if (gridPass>1){
						stopMusic();
						gridDir = 0;
						gridLimit = 4;
						gridStep = 0;
						gridPass = 0;
						menuAction = 0;
						sceneFrame = 0;
					}
					break;
				}
				// Setting menuAction here lets the tutorial path skip the wipe. sceneFrame is the
				// loader's step number.
				menuAction = 0;
				loadStageStep(stage,sceneFrame);
				break;
			case 1:
				drawTitleState();
				break;
			// Scene 2 is the startup loader, which goes to the title menu or the intro map when it
			// is done.
			case 2:
				g.setColor(0);
				g.fillRect(0,0,176,204);
				loadStageData(sceneFrame);
				break;
			case 3:
				updateCamera(true);
				updateEntities();
				drawBackground();
				drawSprites(true);
				drawStatusBars();
				// Bit 4096 is the left soft key (code 21 in mapKeyCode). It opens the pause menu
				// on top of gameplay.
				if (isKeyPressed(4096)){
					changeScene(1);
					setSubState(1);
					inGameMenu = true;
				}
				// Bit 8192, the right soft key, opens the status pages, except while
				// GameWorld.mode is 4.
				if (GameWorld.mode!=4 && isKeyPressed(8192)){
					changeScene(9);
					setSubState(0);
				}
				break;
			case 6:
				drawSoundPrompt();
				break;
			case 7:
				drawSplashScreen();
				break;
			case 8:
				drawSubScene(dialogOverWorld);
				break;
			case 9:
				drawStatusMenu();
				break;
			case 10:
				drawRetryPrompt();
				break;
			case 11:
				// paidSave chooses between the save prompt that goes through LicenseChecker and
				// the plain save prompt.
				if (paidSave){
					drawLoadPrompt();
					break;
				}
				drawSavePrompt();
				break;
			case 12:
				drawDifficultyScreen();
				break;
			case 13:
				if (menuAction == -1){
					updateSpiralWipe(true);
					drawPanel(0,4,176,196,false,false,false,null);
					if (gridPass > 1) {
						gridDir = 0;
						gridLimit = 4;
						gridPass = 0;
						gridStep = 0;
						menuAction = 0;
						sceneFrame = 0;
					}
					break;
				}
				drawEndingScreen();
				break;
			// Scene 14 plays the world under a wipe with fill false, which clears the black
			// squares to reveal the new level. Afterwards music is chosen per group of three
			// stages: stage 4 gives song 1, and stage 9 or above gives song 2.
			case 14:
				updateCamera(true);
				updateEntities();
				drawBackground();
				drawSprites(true);
				drawStatusBars();
				updateSpiralWipe(false);
				if (gridPass > 1) {
					gridDir = 0;
					gridLimit = 4;
					gridStep = 0;
					gridPass = 0;
					if (stage<9)
						playMusic(stage/3);
					else
						playMusic(2);
					changeScene(3);
				}
				break;
			case 15:
				drawCutscene();
				break;
			case 16:
				drawTutorialPrompt();
				break;
			case 17:
				drawIntroScreen();
				break;
			case 18:
				drawExitScreen();
				break;
			case 19:
				drawProgressScreen();
				break;
			default:
				break;
			}
			// Every scene sees sceneFrame count up by one per painted frame. changeScene resets it
			// to 0, and this increment makes the following frame see 1. That is why several
			// screens do their one-time setup at sceneFrame == 1.
			sceneFrame++;
			// Runs after the handlers, so a key that was pressed and released between two frames
			// still counted as pressed for this one frame.
			clearReleasedKeys();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Entities are visited from the last one to the first. While hideEntities is set, only kinds 0
	 * and 5 keep updating, and every other entity is frozen.
	 */
	public void updateEntities(){
		for (int i = GameWorld.entityCount - 1; i >= 0; i--){
			GameWorld entity = GameWorld.entities[i];
			if (entity.active){
				if (!GameWorld.hideEntities){
					entity.updateState();
					entity.update();
				}else{
					if (entity.kind == 0 || entity.kind==5){
						entity.updateState();
						entity.update();
					}
				}
			}
		}
	}

	/**
	 * Edges are inclusive, so boxes that just touch count as overlapping. For example, a spanning
	 * x 0..10 and b spanning 10..20 overlap at x 10.
	 */
	public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, 
			int bx1, int by1, int bx2, int by2){
		return ax1 <= bx2 && ax2 >= bx1 && 
				ay1 <= by2 && ay2 >= by1;
	}

	/**
	 * With autoFollow, the target puts a point 30 px ahead of the hero's facing side at the screen
	 * centre (88,102 on the 176x204 screen). The camera then moves at most cameraSpeed px per axis
	 * per call and never overshoots. For example, camX 0 with target 40 goes 16, 32, 40.
	 */
	public static void updateCamera(boolean autoFollow){
		if (autoFollow){
			GameWorld hero = GameWorld.hero;
			int focusX = hero.x + (hero.facingLeft?-1:1)*30;
			int focusY = hero.posY;
			targetX = focusX-88;
			targetY = focusY-102;
			// The largest camX is maxCamX-177, so the 176-px view never goes past the right edge
			// of the map.
			targetX = clampValue(targetX,minCamX,maxCamX-176-1);
			targetY = clampValue(targetY,maxCamY,maxCamY);
		}
		if (camX < targetX){
			camX += cameraSpeed;
			if (camX > targetX){
				camX = targetX;}
		}if (camX > targetX){
			camX -= cameraSpeed;
			if (camX < targetX){
				camX = targetX;}
		}if (camY < targetY){
			camY += cameraSpeed;
			if (camY > targetY){
				camY = targetY;}
		}if (camY > targetY){
			camY -= cameraSpeed;
			if (camY < targetY){
				camY = targetY;}
		}if (camX==targetX && camY==targetY)
			cameraMoving = false;

		// A snap applies only once. It jumps both axes to the target after the stepping above.
		if (snapCamera){
			camX = targetX;
			camY = targetY;
			snapCamera = false;
		}
		// The parallax offsets move the far layer at a quarter of the camera speed. drawBackground
		// uses farLayerOffset.
		farLayerOffset = camX>>2;
		layerOffsetB = camX>>3;
		layerY1 = camY;
		layerY2 = camY;
	}

	public static int clampValue(int num, int min, int max){
		// The upper bound is checked first, so if min > max the result is max.
		if (num > max){
			return max;
		}else{
			if (num < min){
				return min;
			}else{
				return num;
			}
		}
	}

	/**
	 * Scene 19 is the one drawScene hands to drawProgressScreen.
	 */
	public static void openMainMenu(){
		changeScene(19);
	}

	/**
	 * Sets the titleState that drawTitleState switches on. Entering state 0 checks the record
	 * store, so hasSave reflects a save made in the meantime. sceneFrame is not reset here.
	 */
	public static void setSubState(int state){
		titleState=state;
		menuCursor=0;
		if (state == 0)
			hasSave = hasSaveRecord();
		menuOffset = 163;
	}

	/**
	 * After mapKeyCode, bit 16 is down (keypad 8), 4 is right (keypad 6), 1 is up (keypad 2) and
	 * 64 is left (keypad 4). The cursor wraps both ways. For example, with 5 entries, -1 becomes 4
	 * and 5 becomes 0. A count of 0 returns early and avoids a modulo by zero.
	 */
	private static int updateMenuCursor(int entryCount, boolean upDown, boolean leftRight){
		if (entryCount==0)
			return 0;
		if (isKeyPressed(16)&&upDown || isKeyPressed(4)&&leftRight)
			menuCursor++;
		else if (isKeyPressed(1)&&upDown || isKeyPressed(64)&&leftRight)
			menuCursor--;
		menuCursor = (menuCursor+entryCount)%entryCount;
		return menuCursor;
	}

	/**
	 * A thin wrapper over Graphics.drawRegion on the current frame's screen.
	 */
	public static void drawImageRegion(Image img, int srcX, int srcY,
			int width, int height, int transform, int destX, int destY, int anchor){
		screen.drawRegion(img,srcX,srcY,width,height,transform,destX,destY,anchor);
	}

	public static void drawImagePart(Image img, int srcX, int srcY, int width, int height, 
			int transform, int destX, int destY, int anchor){
		drawImageRegion(img,srcX,srcY,width,height,transform,destX,destY,anchor);}

	/**
	 * The title art is loaded only while titleBackground is null. releaseImages clears it, so the
	 * images load again on the next startup load. If a load fails, the error is printed and the
	 * later images stay null.
	 */
	public static void loadImages(){
		try{
			if (titleBackground==null){
				titleBackground = Image.createImage("/beijing.png");
				IMG_BJT = Image.createImage("/beijingtiao.png");
				IMG_BJJ = Image.createImage("/beijingjiao.png");
				IMG_TBS = Image.createImage("/zitishitou.png");
				IMG_TBS1 = Image.createImage("/ziti.png");
				IMG_BJC = Image.createImage("/caidan1.png");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Called at the first level-load step to free memory before the level data is read.
	 */
	public static void releaseImages(){
		IMG_BJT = null;
		IMG_BJJ = null;
		IMG_TBS1 = null;
		titleBackground = null;
		IMG_TBS = null;
		IMG_BJC = null;
	}

	/**
	 * titleState selects the page: 0 is the title and main menu, 1 the in-game pause menu, 2 the
	 * exit confirmation, 4 help and 5 about.
	 */
	public void drawTitleState(){
		switch (titleState) {
		case 0:
			// Until any key is pressed, only the title picture shows, and the prompt blinks on 3
			// of every 5 frames. introStep is not reset here, so the prompt appears only once.
			if (introStep==0){
				screen.drawImage(titleBackground,0,0,0);
				if (sceneFrame%5==0 || sceneFrame%5==1 || sceneFrame%5==2)
					drawOutlinedText(screen,"按任意键继续",88,102,Graphics.HCENTER | Graphics.BOTTOM);
				if (isAnyKeyPressed()){
					introStep = 1;
				}
				break;
			}
			// Moving the cursor restarts blinkFrame at 0.
			int oldCursor = menuCursor;
			updateMenuCursor(5,true,true);
			if (menuCursor != oldCursor)
				blinkFrame = 0;
			int selected = menuCursor;
			screen.setColor(0);
			screen.fillRect(0,0,176,204);
			screen.drawImage(IMG_BJT,0,204,Graphics.BOTTOM | Graphics.LEFT);
			drawImageRegion(IMG_BJJ,0,0,53,50,Sprite.TRANS_NONE,0,0,Graphics.TOP | Graphics.LEFT);
			drawImageRegion(IMG_BJJ,0,0,53,50,Sprite.TRANS_MIRROR,123,0,Graphics.TOP | Graphics.LEFT);

			// Option k comes from row k of a strip of 16-px rows: column 0 is the plain label and
			// the column at x 62 the highlighted one. It is drawn at y 40+20k. The arrows sit 41
			// px either side of centre, at x 47 and x 129.
			int optionWidth = 62;
			int optionHeight = 16;
			int optionGap = 4;
			int menuTop = 40;
			int arrowOffset = 10;
			for (int k = 0; k < 5; k++){
				drawImageRegion(IMG_TBS1,0,k*optionHeight,optionWidth,optionHeight,Sprite.TRANS_NONE,88-optionWidth/2,
						menuTop+k*(optionHeight+optionGap),Graphics.TOP | Graphics.LEFT);
				if (k == selected){
					drawImageRegion(IMG_TBS1,optionWidth,k*optionHeight,optionWidth,optionHeight,Sprite.TRANS_NONE,88-optionWidth/2,
							menuTop+k*(optionHeight+optionGap),Graphics.TOP | Graphics.LEFT);
					screen.drawImage(IMG_TBS,88-(optionWidth/2+arrowOffset),
							menuTop+k*(optionHeight+optionGap)+5,Graphics.TOP | Graphics.HCENTER);
					screen.drawImage(IMG_TBS,88+(optionWidth/2+arrowOffset),
							menuTop+k*(optionHeight+optionGap)+5,Graphics.TOP | Graphics.HCENTER);
				}
			}
			titleScroll--;
			if (titleScroll<0)
				titleScroll = 176;
			// blinkFrame advances every other frame and cycles through 0..4.
			if ((sceneFrame&1)==0)
				blinkFrame++;
			if (blinkFrame>4)
				blinkFrame = 0;

			// Choice 0 starts a new game through the difficulty screen, choice 1 calls
			// GameWorld.clearSession, and choices 2 to 4 open help, about and the exit
			// confirmation.
			if (isSelectPressed()){
				switch (selected){
				case 0:
					stage = 0;
					changeScene(12);
					break;
				case 1:
					GameWorld.clearSession();
					break;
				case 2:
					// sceneFrame is set to 0 because setSubState leaves it alone. The next frame
					// then sees 1 and runs the help page's one-time text setup.
					sceneFrame = 0;
					listScroll = 0;
					setSubState(4);
					break;
				case 3:
					sceneFrame = 0;
					listScroll = 0;
					setSubState(5);
					break;
				case 4:
					setSubState(2);
					break;
				default:
					break;
				}
			}
			break;
		// The pause menu draws the world without updating it, so gameplay stays frozen behind a
		// 90x122 panel at (43,41). Each entry is drawn 23 px below the one before.
		case 1:
			renderWorld(false);
			drawPanel(43,41,90,122,false,
					false,false,null);
			for (int i = 0; i < gameMenuItems.length; i++){
				String s;
				if (i == menuCursor){
					screen.setColor(0xffff00);
				}else{
					screen.setColor(0xffffff);
				}
				if (i == 1){
					// Entry 1 shows the sound toggle: soundLabels[0] while music is on,
					// soundLabels[1] while it is off.
					s = soundLabels[musicEnabled? 0:1];
				}else{
					s = gameMenuItems[i];
				}
				screen.drawString(s, 43+(90-font.stringWidth(s))/2, 41+i*23+18,0);
			}
			updateMenuCursor(4,true,true);
			// Continue goes back to previousScene and restarts the current song. Entry 2 calls
			// clearSession. Entry 3 restarts the startup loader with pendingSave false, so the
			// loader ends at the title.
			if (isSelectPressed()){
				if (menuCursor == 0){
					changeScene(previousScene);
					playMusic(currentSong);
				}else if (menuCursor == 1){
					musicEnabled = !musicEnabled;
					if (musicEnabled){
						playMusic(currentSong);
					}else{
						stopMusic();
					}
				}else if (menuCursor == 2){
					GameWorld.clearSession();
				}else if (menuCursor == 3){
					pendingSave = false;
					changeScene(2);
				}
			}
			drawMessageBanner();
			// The cancel soft key also returns to gameplay.
			if (isConfirmPressed()){
				changeScene(3);
			}
			break;
		case 2:
			screen.setColor(0);
			screen.fillRect(0,0,176,204);
			drawPanel(0,4,176,196,false,false,false,null);
			drawOutlinedText(screen,"退出游戏？",88,102,Graphics.TOP | Graphics.HCENTER);
			drawConfirmIcons();
			// The cancel key goes back to the main menu. The select key prepares the exit text and
			// goes to scene 18.
			if (isConfirmPressed()){
				setSubState(0);
				break;
			}
			if (isSelectPressed()){
				// textLines prepared here is what drawExitScreen draws.
				wrapText("百万下载,超激爽游戏免费体验,与四十万玩家畅玩星河工作室出品!",136);
				changeScene(18);
			}
			break;
		case 4:
			// One-time setup on the first frame: wrap the help text to 146 px and record up to
			// three lines equal to "$". Their positions go into rowIndices in order.
			if (sceneFrame==1){
				wrapText(textTable[45],146);
				int count = 0;
				for (int i = 0; i < textLines.length; i++){
					if (textLines[i]!=null && textLines[i].equals("$")){
						rowIndices[count] = i;
						count++;
					}
				}
			}
			screen.setColor(0);
			screen.fillRect(0,0,176,204);
			drawPanel(0,4,176,196,false,false,false,null);
			int helpTop = 24;
			screen.setColor(0xffffff);
			screen.drawString("～游戏帮助～",(176-font.stringWidth("～游戏帮助～"))/2,8,Graphics.TOP | Graphics.LEFT);
			// Shows a page of 8 lines from listScroll, 20 px apart, starting at y 24. Null lines
			// are skipped but keep their slot.
			for (int j = listScroll; j < listScroll+8 && j <= textLines.length-1; j++){
				if (textLines[j] == null)
					continue;
				if (!textLines[j].equals("$")){
					screen.drawString(textLines[j],5,helpTop+(j-listScroll)*20,Graphics.TOP | Graphics.LEFT);
					continue;
				}
				// "$"行换成状态条图示
				for (int l = 0; l < rowIndices.length; l++){
					if (rowIndices[l]!=j)
						continue;
					switch (l){
					case 0:
						drawImageRegion(uiImage,56,35,50,4,Sprite.TRANS_NONE,5,
								helpTop+(j-listScroll)*20,0);
						break;
					case 1:
						drawImageRegion(uiImage,60,41,40,2,Sprite.TRANS_NONE,5,
								helpTop+(j-listScroll)*20,0);
						break;
					case 2:
						drawImageRegion(uiImage,55,50,42,3,Sprite.TRANS_NONE,5,
								helpTop+(j-listScroll)*20,0);
						break;
					default:
						break;
					}
					break;
				}
			}
			// The page arrows appear only when there is an earlier page or a later one.
			if (listScroll>0)
				drawImageRegion(IMG_BJC,8,0,7,13,Sprite.TRANS_NONE,79,
						184,Graphics.LEFT | Graphics.TOP);
			if (listScroll<textLines.length-8)
				drawImageRegion(IMG_BJC,0,0,7,13,Sprite.TRANS_NONE,89,
						184,Graphics.LEFT | Graphics.TOP);
			if (isKeyPressed(64)){
				listScroll-=8;
				if (listScroll<0)
					listScroll+=8;}
			if (isKeyPressed(4)){
				listScroll+=8;
				if (listScroll>textLines.length-1)
					listScroll-=8;}
			if (isSelectPressed() || isConfirmPressed()){
				setSubState(0);
			}
			break;
		case 5:
			// Wrapped once, on the first frame after entering, and "|" forces the line break. The
			// lines are centred at x 88.
			if (sceneFrame==1){
				wrapText("开发商：|星河工作室",156);
			}
			screen.setColor(0);
			screen.fillRect(0,0,176,204);
			drawPanel(0,4,176,196,false,false,false,null);
			int aboutTop = 60;
			screen.setColor(0xffffff);
			screen.drawString("《时空-问情篇》",(176-font.stringWidth("《时空-问情篇》"))/2,35,Graphics.TOP | Graphics.LEFT);
			for (int j = listScroll; j < listScroll+8 && j <= textLines.length-1; j++){
				if (textLines[j] == null)
					continue;
				screen.drawString(textLines[j],88,aboutTop+(j-listScroll)*20,Graphics.HCENTER | Graphics.TOP);
			}
			if (isSelectPressed() || isConfirmPressed()){
				setSubState(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the same counters as changeScene but switches only the status page, while the scene
	 * stays 9.
	 */
	public static void setMenuState(int page){
		statusPage = page;
		menuCursor = 0;
		sceneFrame = 0;
		GameWorld.stateTimer = 0;
		GameWorld.stateCounter = 0;
		listScroll = 0;
		menuAction = -1;
	}

	public void drawStatusMenu(){
		// Page 0 picks one of three pages, 1 shows stats, 2 shows equipment and 3 shows the bag.
		// Pages 2 and 3 use menuAction as a level: -1 for moving through the list, 0 for the
		// action list and 1 for the info text.
		switch (statusPage){
		case 0:
			renderWorld(false);
			updateMenuCursor(3,true,true);
			drawOptionList(60,110,attributeLabels);
			if (isSelectPressed()){
				if (menuCursor==0){
					setMenuState(1);
				}else if (menuCursor==1){
					setMenuState(2);
				}else if (menuCursor==2){
					setMenuState(3);
				}
			}
			// Cancel returns to the scene the menu came from, except save-prompt scene 11, which
			// goes back to gameplay.
			if (isConfirmPressed()){
				if (previousScene != 11){
					changeScene(previousScene);
					break;
				}
				changeScene(3);
			}
			break;
		case 1:
			renderWorld(false);
			// The 140x200 panel is centred at (18,2). Rows start at y 30 and are 22 px apart, with
			// labels at x 28 and values at x 73.
			int panelW = 140;
			int panelH = 200;
			drawPanel((176-panelW)/2, (204-panelH)/2, panelW, panelH, true,
					false,false,"属性");
			int top = (204-panelH)/2+20;
			top += 8;
			int labelX = (176-panelW)/2+10;
			int valueX = (176-panelW)/2 + 55;
			screen.setColor(0xffffff);
			int line=0; //行号
			screen.drawString("等级：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.level,valueX,top+22*line,0);
			line++;
			screen.drawString("生命：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.hp+"/"+GameWorld.maxHp, valueX,top+22*line,0);
			line++;
			screen.drawString("魔法：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.mp+"/"+GameWorld.maxMp, valueX,top+22*line,0);
			line++;
			screen.drawString("攻击：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.atkLo+"-"+GameWorld.atkHi, valueX,top+22*line,0);
			line++;
			screen.drawString("防御：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.def, valueX,top+22*line,0);
			line++;
			screen.drawString("魔攻：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.mAtk, valueX,top+22*line,0);
			line++;
			screen.drawString("魔防：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.mDef, valueX,top+22*line,0);
			line++;
			screen.drawString("经验：",labelX,top+22*line,0);
			screen.drawString(""+GameWorld.exp+"/"+GameWorld.maxExp, valueX,top+22*line,0);

			if (isSelectPressed() || isConfirmPressed()){
				setMenuState(0);
			}
			break;
		case 2:
			renderWorld(false);
			// The cursor steps through the 5 equipment rows, or through the action list once one
			// is open. equipSelect remembers the row.
			if (menuAction==-1){
				equipSelect = updateMenuCursor(5,true,true);
			}else if (menuAction==0){
				updateMenuCursor(equipActions.length,true,true);
			}
			drawPanel(28,32,120,140,true,false,
					false,"装备");
			int y = 60;
			int x = 38;
			int x2 = 66;
			// inventory.select is reused to pick each icon, so its cursor is saved and put back
			// after the loop. Otherwise drawing would change the bag's selection.
			int oldBagSelection = GameWorld.inventory.cursor;
			// One row per id/quality pair, 20 px apart from y 60. The selected row's frame
			// switches between white and grey on alternate frames.
			for (int k = 0; k < GameWorld.equipSlots.length; k+=2){
				byte itemId = GameWorld.equipSlots[k];
				byte quality = GameWorld.equipSlots[k+1];
				if (k/2==equipSelect){
					if ((sceneFrame&1)==0)
						screen.setColor(0xffffff);
					else
						screen.setColor(0xcccccc);
				}else{
					screen.setColor(0x665e4d);
				}
				screen.drawRect(x,y+20*(k/2),18,18);
				screen.drawRect(x2,y+20*(k/2),70,18);
				screen.setColor(0xffffff);
				if (itemId < 0){
					screen.drawString("无",x2+35,y+20*(k/2)+2,Graphics.TOP | Graphics.HCENTER);
				}else{
					GameWorld.inventory.select(itemId,true);
					GameWorld.inventory.sprite.draw(screen,x+9,y+20*(k/2)+18,
							false,false,GameWorld.inventory.iconFrame);
					// Quality picks the name colour: 0 white, 1 green, 2 magenta, 3 orange.
					if (quality==0)
						screen.setColor(0xff,0xff,0xff);
					else if (quality==1)
						screen.setColor(0x00,0xff,0x00);
					else if (quality==2)
						screen.setColor(0xff,0x00,0xff);
					else if (quality==3)
						screen.setColor(0xff,0x80,0x00);
					screen.drawString(GameWorld.itemNames[itemId][0],x2+35,y+20*(k/2)+2,Graphics.TOP | Graphics.HCENTER);
				}
			}
			GameWorld.inventory.select(oldBagSelection,true);
			// Only a filled slot opens the action list. The return ends the frame, so the same
			// select press is not handled again by the action list below.
			if (menuAction==-1 && isSelectPressed() && GameWorld.equipSlots[menuCursor*2]>=0){
				menuAction = 0;
				equipSelect = menuCursor;
				menuCursor = 0;
				return;
			}
			if (menuAction==0){
				drawOptionList(40,80,equipActions);
				if (isSelectPressed()){
					if (menuCursor==0){
						menuAction = 1;
						// Info text starts with the item's description (name column 1). Types 2
						// and 3 add, in front, the line at column 2+quality, with "|" as a line
						// break. It is wrapped to 60 px for drawTextBox.
						String infoString = GameWorld.itemNames[GameWorld.equipSlots[equipSelect*2]][1];
						if (GameWorld.itemTypes[GameWorld.equipSlots[equipSelect*2]][0] == 2
								|| GameWorld.itemTypes[GameWorld.equipSlots[equipSelect*2]][0] == 3){
							infoString = GameWorld.itemNames[GameWorld.equipSlots[equipSelect*2]]
									[2+GameWorld.equipSlots[equipSelect*2+1]]+"|"+infoString;
						}
						wrapText(infoString,60);
					}else if (menuCursor==1){
						// Unequipping first moves the item with its quality into the bag through
						// moveItem, then empties the pair and puts the cursor back on that row.
						GameWorld.moveItem(GameWorld.equipSlots[equipSelect*2], 
								(short)GameWorld.equipSlots[equipSelect*2+1],1,true);
						GameWorld.equipSlots[equipSelect*2] = -1;
						GameWorld.equipSlots[equipSelect*2+1] = 0;
						menuAction = -1;
						menuCursor = equipSelect;
					}else if (menuCursor==2){
						menuAction = -1;
						menuCursor = equipSelect;
					}
				}
			}else if (menuAction==1){
				drawTextBox(80,100);
			}
			// Cancel backs out one level: from the action list to the row list, from the info text
			// to the action list, and from the row list to the page picker.
			if (isConfirmPressed()){
				if (menuAction==0){
					menuAction--;
					menuCursor = equipSelect;
				}else if (menuAction==1){
					menuAction = 0;
					menuCursor = 0;
				}else{
					setMenuState(0);
				}
			}
			break;
		case 3:
			renderWorld(false);
			// The bag grid is 5 columns by 4 rows of 18-px cells from (43,67), so 20 items per
			// page. For example, selection 23 is on page 1, in cell 3 (column 3, row 0), and bag
			// triples for that page start at index 60.
			int selected = bagSelect;
			if (menuAction==-1){
				selected = cycleBagSelection(GameWorld.itemCount);
			}else if (menuAction==0){
				updateMenuCursor(itemActions.length, true, true);
			}
			drawPanel(33,39,110,126,true,
					true,false,"背包");
			int bX = 43;
			int bY = 67;
			int page = selected/20;
			int oldSelection = GameWorld.inventory.cursor;
			int newBagSelection = 0;
			for (int k = 0, slot = page * 20*3; k < 20; k++){
				int col = k % 5;
				int row = k / 5;
				int cellX = bX + col*18;
				int cellY = bY + row*18;
				screen.setColor(0x665e4d);
				screen.drawLine(cellX,cellY,cellX+18,cellY);
				screen.drawLine(cellX+18,cellY,cellX+18,cellY+18);
				screen.drawLine(cellX,cellY,cellX,cellY+18);
				screen.drawLine(cellX,cellY+18,cellX+18,cellY+18);
				if (page*20+k==selected)
					newBagSelection = k;
				byte itemId = GameWorld.itemSlots[slot];
				byte quality = GameWorld.itemSlots[slot+2];
				if (itemId>=0){
					GameWorld.inventory.select(itemId,true);
					GameWorld.inventory.sprite.draw(screen,cellX+9,cellY+18,false,false,GameWorld.inventory.iconFrame);
					// The stack count is drawn in small digits in the cell's top-left corner.
					drawNumber(screen,cellX+1,cellY+1,GameWorld.itemSlots[slot+1],0);
					if (page*20+k==selected){
						if (quality==0)
							screen.setColor(0xff,0xff,0xff);
						else if (quality==1)
							screen.setColor(0x00,0xff,0x00);
						else if (quality==2)
							screen.setColor(0xff,0x00,0xff);
						else if (quality==3)
							screen.setColor(0xff,0x80,0x00);
						// Only the selected item's name is printed, below the grid and in its
						// quality colour.
						screen.drawString(GameWorld.itemNames[itemId][0],88,141,Graphics.TOP | Graphics.HCENTER);
					}
				}
				slot+=3;
			}
			// The blinking frame is drawn after every cell, so the grid lines of the neighbouring
			// cells do not cover it.
			int mx = newBagSelection%5;
			int my = newBagSelection/5;
			int sX = bX + mx*18;
			int sY = bY + my*18;
			if ((sceneFrame&1)==0)
				screen.setColor(0xffffff);
			else
				screen.setColor(0xcccccc);
			screen.drawLine(sX,sY,sX+18,sY);
			screen.drawLine(sX+18,sY,sX+18,sY+18);
			screen.drawLine(sX,sY,sX,sY+18);
			screen.drawLine(sX,sY+18,sX+18,sY+18);
			GameWorld.inventory.select(oldSelection,true);
			// The action list depends on item type: type 1 gets the 3-entry list, types 0 and 5
			// the 4-entry list, and types 2 and 3 the 5-entry list with dismantle. Any other type
			// keeps the list used last. The return again keeps this select press from reaching the
			// action list.
			if (GameWorld.itemSlots[selected*3]>-1 && menuAction==-1 && isSelectPressed()){
				menuAction = 0;
				if (GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0]==1){
					itemActions = equipActionsAlt;
				}else if (GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0]==0 ||
						GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0]==5){
					itemActions = bagActions;
				}else if (GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0]==2 ||
						GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0]==3){
					itemActions = bagActionsAll;
				}
				return;
			}
			if (menuAction==0){
				drawOptionList(40,110,itemActions);
				if (isSelectPressed()){
					// 按菜单长度把光标换算成动作：0查看 1使用 2分解 3丢弃 4取消
					int action = 0;
					// For example, on the 5-entry list, cursor 3 (分解) gives action 2 and cursor 2
					// (丢弃) gives action 3. On any list, cursor 0 stays action 0.
					switch (itemActions.length){
					case 3:
						switch (menuCursor){
						case 1:action=3;break;
						case 2:action=4;break;
						default:break;
						}
						break;
					case 4:
						switch (menuCursor){
						case 1:action=1;break;
						case 2:action=3;break;
						case 3:action=4;break;
						default:break;
						}
						break;
					case 5:
						switch (menuCursor){
						case 1:action=1;break;
						case 2:action=3;break;
						case 3:action=2;break;
						case 4:action=4;break;
						default:break;
						}
						break;
					default:
						break;
					}
					switch (action){
					case 0:{
						menuAction = 1;
						String infoString = GameWorld.itemNames[GameWorld.itemSlots[selected*3]][1];
						if (GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0] == 2 || GameWorld.itemTypes[GameWorld.itemSlots[selected*3]][0] == 3){
							infoString = GameWorld.itemNames[GameWorld.itemSlots[selected*3]][2+GameWorld.itemSlots[selected*3+2]]+"|"+infoString;
						}
						wrapText(infoString,60);
						break;
					}
					case 1:{
						// The item id is read before GameWorld.equip runs, because that call may
						// change the bag slot. Items 18 and 19 jump to scripted scenes
						// scriptIds[2] and scriptIds[3], and item 41 closes the menu without a
						// message.
						byte item = GameWorld.itemSlots[selected*3];
						if (GameWorld.equip(selected,false)){
							switch (item){
							case 18:
							case 19:
								changeScene(GameWorld.scriptIds[2+item-18]);
								menuAction = -1;
								break;
							case 41:
								menuAction = -1;
								break;
							default:
								showStatus("已装备"+GameWorld.itemNames[item][0]);
								menuAction = -1;
								break;
							}
						}
						break;
					}
					case 2:{
						byte item = GameWorld.itemSlots[selected*3];
						// The menu closes with a message only for dismantled types 2 and 3. For
						// other types it stays open.
						if (GameWorld.dismantle(selected)){
							switch (GameWorld.itemTypes[item][0]){
							case 2:
							case 3:
								showStatus("已分解"+GameWorld.itemNames[item][0]);
								menuAction = -1;
								break;
							default:
								break;
							}
						}
						break;
					}
					case 3:{
						byte item = GameWorld.itemSlots[selected*3];
						// Dropping goes through GameWorld.equip with its second argument true. A
						// message shows only when that call returns true.
						if (GameWorld.equip(selected,true)){
							showStatus("丢弃"+GameWorld.itemNames[item][0]);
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
			}else if (menuAction==1){
				drawTextBox(80,100);
			}
			// Cancel backs out one level from the action list or the info text. From the grid it
			// returns to the page picker.
			if (isConfirmPressed()){
				if (menuAction==0 || menuAction==1){
					menuAction--;
				}else{
					setMenuState(0);
				}
			}
			break;
		default:
			break;
		}
		// Drawn last, so a pending message appears over every page.
		drawMessageBanner();
	}

	/**
	 * Centres a w x h panel and stacks the entries 22 px apart, centred vertically. For example, 3
	 * entries in a 110-px panel start at y 47+22 = 69. The entry at menuCursor is green.
	 */
	private void drawOptionList(int w, int h, String[] strs){
		drawPanel((176-w)/2,(204-h)/2,w,h,false,false,false,null);
		int x = (176-w)/2+w/2;
		int y = (204-h)/2+(h-strs.length*22)/2;
		for (int i = 0; i < strs.length; i++){
			if (i==menuCursor){
				screen.setColor(0x00ff00);
			}else{
				screen.setColor(0xffffff);
			}
			screen.drawString(strs[i],x,y + i*22,Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The text starts 6 px in and 9 px down inside a centred panel and shows 4 lines.
	 */
	private void drawTextBox(int w, int h){
		drawPanel((176-w)/2,(204-h)/2,w,h,false,false,false,null);
		drawTextLines((176-w)/2+6,(204-h)/2+9,4);
	}

	/**
	 * Bit 256 is the fire key (keypad 5 or code 20). For example, with 6 lines and 4 per page,
	 * listScroll goes 0, then 4, then 8, which is past the end.
	 */
	private void drawTextLines(int x, int y, int lines){
		for (int k = listScroll; k < listScroll+lines && k <= textLines.length-1; k++){
			if (textLines[k] != null){
				screen.setColor(0xffffff);
				screen.drawString(textLines[k],x,y+2+(k-listScroll)*20,Graphics.TOP | Graphics.LEFT);
			}
		}
		// Pages that many lines at a time. Moving past the end returns to the action menu.
		if (isKeyPressed(256)){
			listScroll+=lines;
			if (listScroll>textLines.length-1){
				listScroll = 0;
				menuAction = 0;
				menuCursor = 0;
			}
		}
	}

	/**
	 * Example: with 7 entries, pressing right on 6 gives 7, which wraps to 0. Pressing up on 3
	 * gives -2, which is undone back to 3.
	 */
	public static int cycleBagSelection(int entryCount){
		if (entryCount==0)
			return 0;
		// Up and down move by one row of 5 and undo a move out of range. Left and right move by
		// one. The result wraps modulo entryCount, and 0 returns early to avoid modulo by zero.
		if (isKeyPressed(1)){
			bagSelect-=5;
			if (bagSelect<0)
				bagSelect+=5;
		}else if (isKeyPressed(16)){
			bagSelect+=5;
			if (bagSelect>=entryCount)
				bagSelect-=5;
		}else if (isKeyPressed(64)){
			bagSelect--;
		}else if (isKeyPressed(4)){
			bagSelect++;
		}
		bagSelect = (bagSelect+entryCount) % entryCount;
		return bagSelect;
	}

	public static void drawPanel(int x, int y, int w, int h,
			boolean drawHeaderText, boolean drawSplitLine, boolean decorated,
			String title){
		screen.setColor(0x635441);
		screen.fillRect(x,y,w,h);
		screen.setColor(0xfffff1);
		screen.fillRect(x+1,y+1,w-2,h-2);
		screen.setColor(0x000000);
		screen.fillRect(x+2,y+2,w-4,h-4);
		if (drawHeaderText){
			screen.setColor(0xffffff);
			screen.drawString(title,x+w/2,y+5,Graphics.TOP | Graphics.HCENTER);
			screen.setColor(0x665e4d);
			screen.drawLine(x+3,y+5+20,x+w-4,y+5+20);
			screen.setColor(0x000000);
			screen.drawLine(x+3,y+6+20,x+w-5,y+6+20);
		}
		if (drawSplitLine){
			screen.setColor(0x000000);
			screen.drawLine(x+3,y+h-5-20,x+w-5,y+h-5-20);
			screen.setColor(0x665e4d);
			screen.drawLine(x+3,y+h-6-20,x+w-4,y+h-6-20);
			screen.setColor(0xb8ac8b);
			screen.drawLine(x+3,y+h-7-20,x+w-3,y+h-7-20);
		}
		// Decorated panels get a centred 54x27 ornament above the top edge plus the two top
		// corners. Plain panels get all four corners, mirrored and rotated from one 20x12 piece.
		if (decorated){
			drawImageRegion(uiImage,0,34,54,27,Sprite.TRANS_NONE,x+w/2-27,y-13,0);
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_NONE,x,y-4,0);
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_MIRROR,x+w-20,y-4,0);
		}else{
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_NONE,x,y-4,0);
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_MIRROR,x+w-20,y-4,0);
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_MIRROR_ROT180,x,y+h-9, 0);
			drawImageRegion(uiImage,83,3,20,12,Sprite.TRANS_ROT180,x+w-20,y+h-9,0);
		}
	}

	public void drawSubScene(boolean showWorld){
		// Mode 0 means the script is running. It draws either the world or the overworld map with
		// every unlocked marker, then advances the script with DataLoader.update. Any non-zero
		// mode is drawn below until it sets scriptMode back to 0.
		if (scriptMode==0){
			if (showWorld){
				updateCamera(true);
				renderWorld(false);
			}else{
				screen.drawImage(IMG_MAP,0,0,0);
				for (int i = 0; i < unlockedFlags.length; i++){
					if (unlockedFlags[i]){
						screen.drawImage(IMG_CUR,unlockPositions[i][0],unlockPositions[i][1],0);
					}
				}
			}
			DataLoader.update();
		}
		// The banner is drawn before the mode's own drawing, so dialog panels cover it.
		drawMessageBanner();
		switch (scriptMode){
		case 1:
			// Mode 1 runs the world with entity updates, and the camera follows the hero only if
			// the walk command asked for it.
			updateCamera(followHero);
			renderWorld(true);
			break;
		case 2:
			// Mode 2 steps the camera toward the target that command 5 set, without following the
			// hero. It hands back to the script once the camera stops.
			updateCamera(false);
			renderWorld(true);
			if (!cameraMoving){
				scriptMode = 0;
			}
			break;
		case 4:
			if (showWorld){
				updateCamera(true);
				renderWorld(false);
			}else{
				screen.drawImage(IMG_MAP,0,0,0);
				for (int i = 0; i < unlockedFlags.length; i++){
					if (unlockedFlags[i]){
						screen.drawImage(IMG_CUR,unlockPositions[i][0],unlockPositions[i][1],0);
					}
				}
			}
			drawTextDialog();
			break;
		case 5:
			if (showWorld){
				updateCamera(true);
				renderWorld(false);
			}
			fadeScreen();
			break;
		case 6:
			if (showWorld){
				renderWorld(false);
			}
			// Mode 6 holds for the number of frames set by command 1. A value of 0 or less ends it
			// on the first frame.
			waitFrames--;
			if (waitFrames<=0){
				scriptMode = 0;
			}
			break;
		case 7:
			// Mode 7 checks the field dialogOverWorld directly, while the other modes use the
			// showWorld argument, which drawScene passes from that same field.
			if (dialogOverWorld){
				updateCamera(true);
				renderWorld(false);
			}
			drawDialogScene();
			break;
		default:
			break;
		}
	}

	// 执行脚本指令
	public static void runCommand(int command, short[] args){
		// Each command that sets scriptMode starts a mode that drawSubScene runs frame by frame.
		// While scriptMode is non-zero, DataLoader.update is not called, so the script waits for
		// the mode to end.
		switch (command){
		case 1:
			// Wait: the script pauses for args[0] frames.
			scriptMode = 6;
			waitFrames = args[0];
			break;
		case 2:
			// Typed dialog: args[0] indexes DataLoader.strings and args[1] picks the portrait. The
			// typewriter state is reset and the text is wrapped to 136 px.
			scriptMode = 4;
			dialogText = (String)DataLoader.strings.elementAt(args[0]);
			speakerIndex = args[1];
			textDone = false;
			typedChars = 0;
			wrapText(dialogText,136);
			break;
		case 3:
			dialogText = (String)DataLoader.strings.elementAt(args[0]);
			// showStatus sets toastColor to 0, so the colour from args[1] has to be stored after
			// it. Values above 2 fall back to 0 (white).
			showStatus(dialogText);
			toastColor = args[1];
			if (toastColor > 2){
				toastColor = 0;
			}
			break;
		case 4:{
			// Walk: entity args[0] is handed to the script and heads for (args[1], args[2]). Kind
			// 0 faces left when the target is to its left, and other kinds use the opposite flag
			// value.
			scriptMode = 1;
			GameWorld.setMode(2);
			GameWorld entity = GameWorld.entities[args[0]];
			entity.active = true;
			entity.scriptControlled = true;
			walkTargetX = args[1];
			walkTargetY = args[2];
			if (entity.kind == 0){
				entity.walking = true;
				entity.select(0,true);
				if (walkTargetX < entity.x){
					entity.facingLeft = true;
				}else{
					entity.facingLeft = false;
				}
			}else{
				entity.select(0,true);
				if (walkTargetX < entity.x){
					entity.facingLeft = false;
				}else{
					entity.facingLeft = true;
				}
			}
			if (walkTargetX != entity.x){
				// Speed is set only when there is a horizontal distance to cover. args[3] is
				// shifted left 8 bits, so 2 becomes 512.
				entity.speed = args[3] << 8;
			}
			followHero = args[4] == 1;
			break;
		}
		case 5:
			// Camera pan to (args[0], args[1]). args[2] equal to 1 jumps there on the next camera
			// update.
			scriptMode = 2;
			cameraMoving = true;
			targetX = args[0];
			targetY = args[1];
			snapCamera = args[2] == 1;
			break;
		case 6:
			// Fade to black: the opacity rises by 5 per frame from 0 and ends after 51 frames.
			// Command 7 runs the same fade in reverse from solid black.
			scriptMode = 5;
			fadeLevel = 0;
			fadeStep = 5;
			break;
		case 7:
			scriptMode = 5;
			fadeLevel = 255;
			fadeStep = -5;
			break;
		case 8:
			// Level change: args[1] above 0 turns on the bonus flag. The turn counter restarts,
			// and scene 0 loads stage args[0].
			if (args[1] > 0){
				GameWorld.hasBonus = true;
			}else{
				GameWorld.hasBonus = false;
			}
			stage = args[0];
			GameWorld.turns = 0;
			changeScene(0);
			break;
		case 13:
			// Yes/no question: the answer is written to DataLoader.flags[args[0]], 0 for select
			// and 1 for cancel, by drawDialogScene.
			scriptMode = 7;
			confirmSlot = args[0];
			dialogText = (String)DataLoader.strings.elementAt(args[1]);
			wrapText(dialogText,156);
			break;
		case 14:
			GameWorld.moveItem(args[0],args[1],args[2],true);
			break;
		case 15:
			// Experience is scaled by expMultiplier before the level-up check.
			GameWorld.exp += args[0]*expMultiplier;
			GameWorld.checkLevelUp();
			break;
		case 17:{
			int result = GameWorld.computeFlag(true);
			DataLoader.flags[args[0]] = (byte)result;
			break;
		}
		case 18:
			GameWorld.triggerEvent(args[0],args[1],args[2],args[3],args[4]);
			break;
		case 19:
			changeScene(13);
			break;
		case 20:
			dialogText = (String)DataLoader.strings.elementAt(args[0]);
			showHint(dialogText);
			break;
		case 21:{
			// Pose: entity args[0] stops walking and shows animation args[1] under script control.
			scriptMode = 1;
			GameWorld.setMode(2);
			GameWorld entity = GameWorld.entities[args[0]];
			entity.active = true;
			entity.scriptControlled = true;
			entity.walking = false;
			entity.select(args[1],true);
			break;
		}
		case 22:
			// pendingSave makes the startup loader finish on the intro map (scene 17) instead of
			// the title.
			stage = args[0];
			changeScene(2);
			pendingSave = true;
			break;
		case 23:
			DataLoader.flags[args[0]] = GameWorld.saveSlot;
			break;
		case 24:
			// Slot 100 sets specialSave and leaves saveSlot as it is. The save is written only
			// when a hero exists.
			if (args[0] != 100){
				GameWorld.saveSlot = (byte)args[0];
			}else{
				specialSave = true;
			}
			if (GameWorld.hero != null){
				saveRecord();
			}
			break;
		case 25:
			// The flag gets 0 when LicenseChecker.verify returns true and 1 otherwise.
			if (LicenseChecker.verify(chargeCode,chargePoint)){
				DataLoader.flags[args[0]] = 0;
				break;
			}
			DataLoader.flags[args[0]] = 1;
			break;
		case 26:
			changeScene(3);
			break;
		default:
			break;
		}
	}

	/**
	 * A full-screen ARGB buffer of 176*204 ints is built again every frame. Only the alpha byte is
	 * set, so the colour is black.
	 */
	public void fadeScreen(){
		// Black at fadeLevel's opacity (0 clear, 255 solid) is laid over the screen.
		int[] shade = new int[176*204];
		for (int i = 0; i < shade.length; i++){
			shade[i] = fadeLevel << 24;
		}
		screen.drawImage(Image.createRGBImage(shade,176,204,true),0,0,0);
		fadeLevel += fadeStep;
		// The mode ends once the level reaches either end. The last step drawn is 250 or 5,
		// depending on direction.
		if (fadeLevel >= 255 || fadeLevel <= 0){
			scriptMode = 0;
		}
	}

	/**
	 * Speaker 0's portrait is drawn at the left edge, and speakers 1 to 4 at the right edge. The
	 * decorated panel covers the bottom 58 px from y 146, with two lines per page, 21 px apart.
	 */
	public void drawTextDialog(){
		int top = 146;
		screen.setClip(0,0,176,204);
		if (speakerIndex == 0){
			if (GameWorld.portraits[speakerIndex] != null){
				GameWorld.portraits[speakerIndex].sprite.draw(screen,0,top,false,false,0);
			}
		}else if (speakerIndex > 0 && speakerIndex <= 4 && GameWorld.portraits[speakerIndex] != null){
			GameWorld.portraits[speakerIndex].sprite.draw(screen,176,top,false,false,0);
		}
		drawPanel(0,top,176,204-top,false,false,true,null);
		int num = 0;
		int len = 0;
		// typedChars counts characters shown across the page, and num holds the lengths of the
		// earlier lines. For example, with lines of 10 and 8 characters and typedChars 13, the
		// first line is complete and the second shows 3 characters.
		for (int l = listScroll; l < listScroll+2 && l <= textLines.length-1; l++){
			if (textLines[l] == null)
				continue;
			len += textLines[l].length();
			if (!textDone){
				if (typedChars < num){
					break;
				}
				String str = textLines[l].substring(0,
						clampValue(typedChars-num,0,textLines[l].length()));
				if (str != null){
					screen.setColor(0xffffff);
					screen.drawString(str,15,top+15+(l-listScroll)*21,Graphics.TOP | Graphics.LEFT);
				}
				num += textLines[l].length();
			}else if (textLines[l] != null){
				screen.setColor(0xffffff);
				screen.drawString(textLines[l],15,top+15+(l-listScroll)*21,Graphics.TOP | Graphics.LEFT);
			}
		}
		typedChars++;
		// len is the page's total character count. The page is complete once typedChars reaches
		// it, and the return keeps the same frame from also acting on a key.
		if (typedChars==len && !textDone){
			textDone = true;
			return;
		}
		// The first fire press shows the rest of the page, and the next one turns to the following
		// two lines. Going past the last line resets the scroll and hands control back to the
		// script.
		if (isKeyPressed(256)){
			if (!textDone){
				textDone = true;
			}else{
				textDone = false;
				typedChars = 0;
				listScroll += 2;
			}
			if (listScroll > textLines.length-1){
				listScroll = 0;
				scriptMode = 0;
			}
		}
	}

	/**
	 * The question uses a decorated panel from y 100 with up to 4 lines. The mode ends on the
	 * first key press, and that choice is written to the flag slot from command 13.
	 */
	public void drawDialogScene(){
		int top = 100;
		screen.setClip(0,0,176,204);
		drawPanel(0,top,176,100,false,false,true,null);
		for (int l = listScroll; l < listScroll+4 && l <= textLines.length-1; l++){
			if (textLines[l] != null){
				screen.setColor(0xffffff);
				screen.drawString(textLines[l],7,top+5+(l-listScroll)*20,Graphics.TOP | Graphics.LEFT);
			}
		}
		drawConfirmIcons();
		if (isSelectPressed()){
			DataLoader.flags[confirmSlot] = 0;
			scriptMode = 0;
		}else if (isConfirmPressed()){
			DataLoader.flags[confirmSlot] = 1;
			scriptMode = 0;
		}
	}

	/**
	 * With update false the world is only drawn, which the menus use to freeze gameplay behind
	 * them.
	 */
	public void renderWorld(boolean update){
		if (update){
			updateEntities();
		}
		drawBackground();
		drawSprites(update);
		drawStatusBars();
	}

	public void drawSprites(boolean drawHbar){
		// 按所在行的纵坐标排序
		GameWorld.drawCount = 0;
		// Insertion sort by the ground y of each entity's lane. An entity goes in front of the
		// first buffered one whose lane is not above it, so later entities on the same lane come
		// before earlier ones. Kinds 8 and 5 always go to the end of the buffer so far.
		for (int i = 0; i < GameWorld.entityCount; i++){
			GameWorld entity = GameWorld.entities[i];
			if (entity!=null && entity.active && entity.visible){
				int spos = 0;
				while (spos < GameWorld.drawCount && (GameWorld.laneY[GameWorld.zDrawBuffer[spos].lane] < GameWorld.laneY[entity.lane] ||
						entity.kind==8 || entity.kind==5)){
					spos++;
				}
				for (int j = GameWorld.drawCount; j > spos; j--)
					GameWorld.zDrawBuffer[j] = GameWorld.zDrawBuffer[j-1];
				GameWorld.zDrawBuffer[spos] = entity;
				GameWorld.drawCount++;
			}
		}

		// Lane 3 is drawn first, behind everything, and only while entities are visible.
		for (int i = 0; i < GameWorld.drawCount; i++){
			GameWorld entity = GameWorld.zDrawBuffer[i];
			if (entity.lane == 3 && !GameWorld.hideEntities){
				entity.draw(screen,camX,camY);
			}
		}

		// 影子
		for (int i = 0; i < GameWorld.drawCount; i++){
			GameWorld entity = GameWorld.zDrawBuffer[i];
			if (entity.kind != 18 && (entity.lane == 0 || entity.lane == 1 || entity.lane == 2) &&
					entity.kind != 27 && entity.kind != 34 && entity.kind != 30 && entity.kind != 36 &&
					entity.kind != 8 && entity.kind != 5 && entity.kind != 35 && entity.kind != 37 &&
					entity.kind != 29 && entity.kind != 28 && entity.kind != 6){
				// Subtraction binds tighter than the shift, so this is the height above the lane
				// in units of 16. On the ground (0) the shadow is full width and 8 px tall. At 4
				// it is 12/16 as wide and 6 px tall, and at 8 or more it is half width and 4 px
				// tall.
				int laneDist = GameWorld.laneY[entity.lane] - entity.posY >> 4;
				int shadowW;
				int shadowH;
				if (laneDist < 8){
					shadowW = (entity.maxWidth-entity.minWidth)*(16-laneDist)>>4;
					shadowH = laneDist>>2;
				}else{
					shadowW = entity.maxWidth-entity.minWidth>>1;
					shadowH = 2;
				}
				screen.setColor(0x53,0x46,0x40);
				// The ellipse's top is set (4-shadowH) px above the lane line, so it stays centred
				// on the ground as it shrinks.
				screen.fillArc(entity.x-camX-(shadowW>>1),GameWorld.laneY[entity.lane]-camY-(4-shadowH),shadowW,(4-shadowH)<<1,0,360);
			}
		}

		for (int i = 0; i < GameWorld.drawCount; i++){
			GameWorld entity = GameWorld.zDrawBuffer[i];
			// Lanes 0 to 2 are drawn in sorted order, except kind 30. The current target gets the
			// marker sprite above its label point.
			if ((entity.lane == 0 || entity.lane==1 || entity.lane==2) && entity.kind!=30){
				entity.draw(screen,camX,camY);
				if (entity == GameWorld.target){
					GameWorld.targetMarker.sprite.draw(screen,entity.x-camX,
							entity.posY+entity.labelY-camY-5,false,false,GameWorld.targetMarker.iconFrame);
				}
			}
		}
		// Lane 4 is drawn last, in front of the other lanes.
		for (int i = 0; i < GameWorld.drawCount; i++){
			GameWorld entity = GameWorld.zDrawBuffer[i];
			if (entity.lane == 4 && !GameWorld.hideEntities){
				entity.draw(screen,camX,camY);
			}
		}

		// Health bars are drawn for every non-null entity in the entity list, including inactive
		// ones, using the same hideEntities rule as updateEntities.
		if (drawHbar){
			for (int i = 0; i < GameWorld.entityCount; i++){
				GameWorld entity = GameWorld.entities[i];
				if (entity != null){
					if (!GameWorld.hideEntities)
						entity.drawHbar();
					else{
						if (entity.kind==0||entity.kind==5){
							entity.drawHbar();
						}
					}
				}
			}
		}
	}

	public void drawStatusBars(){
		drawImageRegion(uiImage,0,0,82,33,Sprite.TRANS_NONE,0,0,0);
		// Bar widths are proportional to the current value over the maximum: 50 px for HP, 40 for
		// MP, 42 for EXP. For example, 30/120 HP gives 12 px. The maxima must not be zero.
		drawImageRegion(uiImage,56,35,50*GameWorld.hp/GameWorld.maxHp,4,Sprite.TRANS_NONE,28,9,0);
		drawImageRegion(uiImage,60,41,40*GameWorld.mp/GameWorld.maxMp,2,Sprite.TRANS_NONE,32,15,0);
		drawImageRegion(uiImage,55,50,42*GameWorld.exp/GameWorld.maxExp,3,Sprite.TRANS_NONE,27,24,0);

		if (GameWorld.target!=null){
			screen.setClip(0,0,176,204);
			int barLength = 50;
			// The target bar is 50 px at the top right. Each of the four red lines ends one pixel
			// further left than the one above it, which gives the fill a slanted left edge.
			int v = GameWorld.target.hpNow*barLength/GameWorld.target.hpMax;
			screen.setColor(0x39262a);
			screen.drawRect(176-barLength-1,3,barLength,7);
			screen.setColor(0xffffff);
			screen.drawRect(176-barLength,4,barLength-1,5);
			screen.setColor(0xff0000);
			screen.drawLine(176,5,176-v+4,5);
			screen.setColor(0xff3333);
			screen.drawLine(176,6,176-v+3,6);
			screen.setColor(0xea1200);
			screen.drawLine(176,7,176-v+2,7);
			screen.setColor(0xa62519);
			screen.drawLine(176,8,176-v+1,8);
		}

		drawLevelBadge();
		drawMessageBanner();
	}

	/**
	 * The digit images are strips of the digits 0 to 9, each width px wide. For each digit, the
	 * clip is narrowed to one cell and the strip is moved left by digit*width so only that digit
	 * shows. Leading zeros are skipped after the 10000s place. For example, 307 draws 3, 0, 7, and
	 * 0 draws a single zero.
	 */
	public static void drawNumber(Graphics g, int numX, int numY, int num, int numType){
		int clipOldX = g.getClipX();
		int clipOldY = g.getClipY();
		int clipOldW = g.getClipWidth();
		int clipOldH = g.getClipHeight();
		int digitPos = 0;
		if (numType == 0){
			int width = 4;
			int offsetY = 0;
			int height = 7;
			for (int i = 10000; i >= 1; i /= 10){
				if (num/i>0 || digitPos>0 || num==0){
					g.setClip(numX+digitPos*width, numY, width, height);
					g.drawImage(digitsSmall, 
							numX+digitPos*width-(num/i)*width,numY-offsetY,0);
					if (num==0 && digitPos==0)
						break;
					num %= i;
					digitPos++;
				}
			}
		}else if (numType == 1){
			int width = 15;
			int offsetY = 7;
			int height = 19;
			for (int i = 10000; i >= 1; i /= 10){
				if (num/i>0 || digitPos>0 || num==0){
					g.setClip(numX+digitPos*width, numY, width, height);
					g.drawImage(digitsSmall, 
							numX+digitPos*width-(num/i)*width,numY-offsetY,0);
					if (num==0 && digitPos==0)
						break;
					num %= i;
					digitPos++;
				}
			}
		}else if (numType == 2){
			int width = 25;
			int offsetY = 0;
			int height = 21;
			for (int i = 10000; i >= 1; i /= 10){
				if (num/i>0 || digitPos>0 || num==0){
					g.setClip(numX+digitPos*width, numY, width, height);
					g.drawImage(digitsMedium, 
							numX+digitPos*width-(num/i)*width,numY-offsetY,0);
					if (num==0 && digitPos==0)
						break;
					num %= i;
					digitPos++;
				}
			}
		}else if (numType == 3){
			int width = 21;
			int offsetY = 0;
			int height = 26;
			for (int i = 10000; i >= 1; i /= 10){
				if (num/i>0 || digitPos>0 || num==0){
					g.setClip(numX+digitPos*width, numY, width, height);
					g.drawImage(digitsLarge, 
							numX+digitPos*width-(num/i)*width,numY-offsetY,0);
					if (num==0 && digitPos==0)
						break;
					num %= i;
					digitPos++;
				}
			}
		}
		// Restores the caller's clip, which each digit step narrowed.
		g.setClip(clipOldX,clipOldY,clipOldW,clipOldH);
	}

	public static void loadMapImages(){
		try{
			if (IMG_MAP==null){
				IMG_MAP = Image.createImage("/map.png");
				IMG_CUR = Image.createImage("/jian.png");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On the overworld map, stages 0, 3 and 6 mark map points 0, 1 and 2 as reached. The newest
	 * point blinks on 2 of every 4 frames for 15 frames, over the earlier ones. Then all reached
	 * points show steadily until frame 30.
	 */
	public void drawIntroScreen(){
		screen.setClip(0,0,176,204);
		screen.clipRect(0,0,176,204);
		screen.drawImage(IMG_MAP,0,0,0);
		if (sceneFrame<15){
			if (stage==0){
				unlockedFlags[0] = true;
				if (sceneFrame%4==0 || sceneFrame%4==1)
					screen.drawImage(IMG_CUR,unlockPositions[0][0],unlockPositions[0][1],0);
			}else if (stage==3){
				unlockedFlags[1] = true;
				screen.drawImage(IMG_CUR,unlockPositions[0][0],unlockPositions[0][1],0);
				if (sceneFrame%4==0 || sceneFrame%4==1)
					screen.drawImage(IMG_CUR,unlockPositions[1][0],unlockPositions[1][1],0);
			}else if (stage==6){
				unlockedFlags[2] = true;
				screen.drawImage(IMG_CUR,unlockPositions[0][0],unlockPositions[0][1],0);
				screen.drawImage(IMG_CUR,unlockPositions[1][0],unlockPositions[1][1],0);
				if (sceneFrame%4==0 || sceneFrame%4==1)
					screen.drawImage(IMG_CUR,unlockPositions[2][0],unlockPositions[2][1],0);
			}
		}else if (sceneFrame<30){
			for (int i = 0; i < unlockedFlags.length; i++){
				if (unlockedFlags[i]){
					screen.drawImage(IMG_CUR,unlockPositions[i][0],unlockPositions[i][1],0);
				}
			}
		}else{
			// After 30 frames the script for this map takes over in scene 8 over the map instead
			// of the world, and pendingSave is set. DataLoader.saveSlot receives the group index,
			// stage/3.
			dialogOverWorld = false;
			pendingSave = true;
			DataLoader.saveSlot(stage/3);
			changeScene(8);
		}
	}

	/**
	 * Plays 24 paragraphs, textTable[0] to [23], each with a 100-frame block. A new one is wrapped
	 * on the first frame of its block, sceneFrame%100 == 1.
	 */
	public void drawCutscene(){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		if (sceneFrame==1){
			textDone = false;
			textLines = null;
		}
		if (sceneFrame>2400){
			changeScene(16);
		}
		// 每100帧换一段文字
		if (sceneFrame%100==1 && sceneFrame/100<24){
			wrapText(textTable[sceneFrame/100],136);
			typedChars = 0;
			textDone = false;
		}

		if (textLines==null)
			return;
		int num = 0;
		int len = 0;
		for (int l = 0; l < textLines.length; l++){
			if (textLines[l] == null)
				continue;
			len+=textLines[l].length();
			if (l>textLines.length-1)
				break;
			if (!textDone){
				if (typedChars<num){
					break;
				}
				String str = textLines[l].substring(0,
						clampValue(typedChars-num,0,textLines[l].length()));
				if (str!=null)
					drawOutlinedText(screen,str,15,102+l*21,Graphics.TOP | Graphics.LEFT);
				num += textLines[l].length();
			}else{
				if (textLines[l]!=null)
					drawOutlinedText(screen,textLines[l],15,102+l*21,Graphics.TOP | Graphics.LEFT);
			}
		}
		typedChars++;
		// When typing finishes, sceneFrame jumps 20 below the next block, so the paragraph stays
		// on screen for about 20 frames. For example, finishing at frame 137 sets 180, and the
		// next paragraph loads at 201.
		if (typedChars==len && !textDone){
			textDone = true;
			sceneFrame = 100*(sceneFrame/100+1)-20;
			return;
		}
		// Fire while typing shows the whole paragraph early. Fire after that jumps to the block
		// boundary, so the next frame loads the next paragraph.
		if (isKeyPressed(256)){
			if (!textDone){
				textDone = true;
				sceneFrame = 100*(sceneFrame/100+1)-20;
			}else{
				sceneFrame = 100*(sceneFrame/100+1);
			}
		}
		if (isKeyPressed(8192) || isConfirmPressed()){
			changeScene(16);
		}
	}

	public void drawMessageBanner(){
		// Timers count calls, not frames. A frame that goes through two callers, such as
		// drawSubScene plus drawStatusBars, uses up two ticks.
		if (toastTimer > 0){
			drawPanel(0,87,176,30,false,
					false,false,null);
			if (toastColor <= 0)
				screen.setColor(0xffffff);
			else if (toastColor == 1)
				screen.setColor(0xff0000);
			else if (toastColor == 2)
				screen.setColor(0x00ff00);
			else
				screen.setColor(0xffffff);
			screen.drawString(toastText,88,91,Graphics.TOP | Graphics.HCENTER);
			toastTimer--;
		}
		// The bottom hint waits until messageDelay reaches zero, and that counter also counts down
		// once per call.
		if (bannerTimer>0 && messageDelay<=0){
			screen.setColor(0);
			screen.fillRect(0,180,176,30);
			screen.setColor(0xffffff);
			screen.drawString(bannerText,88,182,Graphics.TOP | Graphics.HCENTER);
			bannerTimer--;
		}
		if (messageDelay>0){
			messageDelay--;
		}
	}

	public static void showStatus(String text){
		if (text == null)
			return;
		// 30 ticks, in white. A null text leaves any current message in place.
		toastTimer = 30;
		toastText = text;
		toastColor = 0;
	}

	public static void showHint(String text){
		if (text == null)
			return;
		// 50000 ticks in practice keeps the hint up until resetView clears bannerTimer at the next
		// level load.
		bannerTimer = 50000;
		bannerText = text;
	}

	public static void drawLevelBadge(){
		// The badge and its count in medium digits appear only once the count exceeds 2.
		if (GameWorld.badgeCount>2){
			screen.drawImage(badgeImage,161,20,Graphics.TOP | Graphics.RIGHT);
			drawNumber(screen,96,20,GameWorld.badgeCount,2);
		}
	}

	public void drawRetryPrompt(){
		drawPanel(0,82,176,40,false,
				false,false,null);
		drawOutlinedText(screen,"重新来过？",88,(204-font.getHeight())/2,Graphics.TOP | Graphics.HCENTER);
		drawConfirmIcons();
		// Select returns to gameplay and calls clearSession. Cancel restarts the startup loader,
		// which ends at the title.
		if (isSelectPressed()){
			changeScene(3);
			GameWorld.clearSession();
		}else if (isConfirmPressed()){
			pendingSave = false;
			changeScene(2);
		}
	}

	public void drawSavePrompt(){
		drawPanel(0,67,176,70,false,
				false,false,null);
		drawOutlinedText(screen,"保存记录？",88,(204-font.getHeight())/2,Graphics.TOP | Graphics.HCENTER);
		drawConfirmIcons();
		// Both choices refill HP and MP, and only select writes the save.
		if (isSelectPressed()){
			GameWorld.hp = GameWorld.maxHp;
			GameWorld.mp = GameWorld.maxMp;
			saveRecord();
			if (GameWorld.musicPlayer != null){
				GameWorld.musicPlayer.select(0,true);}
			// changeScene overwrites previousScene, so it is saved and restored to return to the scene
			// before the prompt.
			int savedPreviousScene = previousScene;
			changeScene(GameWorld.scriptIds[1]);
			previousScene = savedPreviousScene;
			changeScene(previousScene);
		}else if (isConfirmPressed()){
			GameWorld.hp = GameWorld.maxHp;
			GameWorld.mp = GameWorld.maxMp;
			changeScene(previousScene);
		}
	}

	/**
	 * On select, LicenseChecker.verify must return true before anything happens. Then one item is
	 * used from GameWorld.selectedSlot, if one is set: its count drops, and at zero the cell is
	 * emptied and itemCount goes down. After that HP and MP are refilled and the save is written.
	 */
	public void drawLoadPrompt(){
		int j1 = 67;
		drawPanel(0,j1,176,70,false,
				false,false,null);
		String s[] = {"储存进度2元一次","可回满生命和魔法","您是否需要储存?"};
		drawOutlinedText(screen,s[0],88,j1+5,16|1);
		drawOutlinedText(screen,s[1],88,j1+25,16|1);
		drawOutlinedText(screen,s[2],88,j1+45,16|1);
		drawConfirmIcons();
		if (isSelectPressed()){
			if (LicenseChecker.verify(chargeCode,chargePoint)){
				if (GameWorld.selectedSlot!=-1){
					GameWorld.itemSlots[GameWorld.selectedSlot*3+1]--;
					if (GameWorld.itemSlots[GameWorld.selectedSlot*3+1]<=0){
						GameWorld.itemSlots[GameWorld.selectedSlot*3] = -1;
						GameWorld.itemCount--;
					}
					GameWorld.refreshItems();
					GameWorld.selectedSlot = -1;
				}
				GameWorld.hp = GameWorld.maxHp;
				GameWorld.mp = GameWorld.maxMp;
				saveRecord();
				if (GameWorld.musicPlayer != null)
					GameWorld.musicPlayer.select(0,true);
				int savedPreviousScene = previousScene;
				changeScene(GameWorld.scriptIds[1]);
				previousScene = savedPreviousScene;
			}
			// Reached whether or not verification passed, so a failed check just closes the
			// prompt.
			changeScene(previousScene);
		}else if (isConfirmPressed()){
			changeScene(previousScene);
		}
	}

	public void drawTutorialPrompt(){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		drawOutlinedText(screen,"进入教程模式？",88,(204-font.getHeight())/2,Graphics.TOP | Graphics.HCENTER);
		drawConfirmIcons();
		// Either answer starts the game. Only the tutorial flag differs, and it decides which
		// stage startGameFromMenu loads.
		if (isSelectPressed()){
			GameWorld.tutorialMode = true;
			startGameFromMenu();
		}else if (isConfirmPressed()){
			GameWorld.tutorialMode = false;
			startGameFromMenu();
		}
	}

	public void drawDifficultyScreen(){
		screen.drawImage(titleBackground,0,0,0);
		titleScroll--;
		if (titleScroll<0)
			titleScroll = 176;
		// Two choices. Row 5 of the label strip holds four 31-px cells: easy, hard, highlighted
		// easy and highlighted hard.
		updateMenuCursor(2,true,true);

		int drawSelectOffset = 10;
		int x = 58;
		int y = 100;
		int x2 = 116;
		int y2 = 100;
		int ow = 31;
		int oh = 16;

		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		screen.drawImage(IMG_BJT,0,204,Graphics.BOTTOM | Graphics.LEFT);
		drawImageRegion(IMG_BJJ,0,0,53,50,Sprite.TRANS_NONE,0,0,Graphics.TOP | Graphics.LEFT);
		drawImageRegion(IMG_BJJ,0,0,53,50,Sprite.TRANS_MIRROR,123,0,Graphics.TOP | Graphics.LEFT);

		drawImageRegion(IMG_TBS1,0,5*oh,ow,oh,Sprite.TRANS_NONE,x-ow/2,y,Graphics.TOP | Graphics.LEFT);
		drawImageRegion(IMG_TBS1,ow,5*oh,ow,oh,Sprite.TRANS_NONE,x2-ow/2,y2,Graphics.TOP | Graphics.LEFT);
		if (menuCursor==0){
			drawImageRegion(IMG_TBS1,0+ow*2,5*oh,ow,oh,Sprite.TRANS_NONE,x-ow/2,y,Graphics.TOP | Graphics.LEFT);
			screen.drawImage(IMG_TBS,x-ow/2-drawSelectOffset,y+5,Graphics.TOP | Graphics.HCENTER);
		}else{
			drawImageRegion(IMG_TBS1,ow+ow*2,5*oh,ow,oh,Sprite.TRANS_NONE,x2-ow/2,y2,Graphics.TOP | Graphics.LEFT);
			screen.drawImage(IMG_TBS,x2-ow/2-drawSelectOffset,y2+5,Graphics.TOP | Graphics.HCENTER);
		}

		drawConfirmIcons();
		// Select stores the difficulty (cursor 0 is easy) and starts the opening cutscene. Cancel
		// goes back to the previous scene.
		if (isSelectPressed()){
			if (menuCursor==0){
				GameWorld.easyMode = true;
			}else{
				GameWorld.easyMode = false;
			}
			changeScene(15);
		}else if (isConfirmPressed()){
			changeScene(previousScene);
		}
	}

	/**
	 * The old record is not read: easyMode keeps the difficulty just chosen, initNewGame sets the
	 * fresh state, and that is written over the old record.
	 */
	public static void startGameFromMenu(){
		// The tutorial loads stage 10 directly. previousScene is set after changeScene, which
		// would otherwise overwrite it, so the level load goes on to gameplay. A normal start goes
		// to the intro map for stage 0.
		if (GameWorld.tutorialMode){
			stage = 10;
			changeScene(0);
			previousScene = 3;
		}else{
			stage = 0;
			changeScene(17);
		}
		DataLoader.load("/r.bin");
		initNewGame();
		saveRecord();
	}

	public void drawEndingScreen(){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		// Phase 0 plays 18 paragraphs, textTable[25] to [42], each with a 50-frame block. For
		// example, the block starting at frame 51 shows textTable[26]. After frame 1000 it moves
		// to phase 1.
		if (progressPhase == 0){
			if (sceneFrame==1){
				textLines = null;
			}
			if (sceneFrame>1000){
				progressPhase = 1;
				sceneFrame = 0;
			}
			// 每50帧换一段文字
			if (sceneFrame%50==1 && sceneFrame/50<18){
				wrapText(textTable[sceneFrame/50+25],136);
				typedChars = 0;
			}
			if (textLines==null)
				return;
			int num = 0;
			int len = 0;
			for (int l = 0; l < textLines.length; l++){
				if (textLines[l] == null)
					continue;
				len += textLines[l].length();
				if (l>textLines.length-1){
					typedChars = 0;
					break;
				}
				if (typedChars<num){
					break;
				}
				String str = textLines[l].substring(0,
						clampValue(typedChars-num,0,textLines[l].length()));
				if (str!=null)
					drawOutlinedText(screen,str,15,102+l*21,Graphics.TOP | Graphics.LEFT);
				num += textLines[l].length();
			}
			typedChars++;
			// When typing finishes, sceneFrame jumps 15 below the next block. typedChars keeps
			// counting past len, so the jump happens only once.
			if (typedChars==len){
				sceneFrame = 50*(sceneFrame/50+1)-15;
			}
			return;
		}
		// Phase 1 shows textTable[43] for 60 frames, or until select or cancel is pressed. Then it
		// resets the phase and returns to the title through the startup loader.
		drawOutlinedText(screen,textTable[43],88,102,Graphics.TOP | Graphics.HCENTER);
		if (sceneFrame>60){
			pendingSave = false;
			progressPhase = 0;
			changeScene(2);
		}
		if (isSelectPressed() || isConfirmPressed()){
			progressPhase = 0;
			pendingSave = false;
			changeScene(2);
		}
	}

	/**
	 * Keeps only bits that are down now but were not down last frame. For example, holding right
	 * gives 4 on the first frame and 0 on the frames after.
	 */
	private static void updateKeys(){
		keyPressedNow = ~keyPrevious & keyState;
		keyPrevious = keyState;
	}

	/**
	 * Applies the releases that keyReleased held back, after this frame has seen the press.
	 */
	private static void clearReleasedKeys(){
		keyState &= ~keyReleasePending;
		keyReleasePending = 0;
	}

	/**
	 * In gameplay, each arrow press stores the number of frames since that arrow's previous press.
	 * The -5 cancels out between the two stored frames. isDoubleTap reads this gap through the
	 * bit's index, for example bit 64 gives index 6.
	 */
	public void keyPressed(int keyCode){
		int key = mapKeyCode(keyCode);
		keyState |= key;
		if (currentScene == 3 && (key == 64 || key == 1 || key == 16 || key == 4)){
			// 记录两次按键的间隔，用于判断连按
			int index = bitIndex(key);
			keyInterval[index] = sceneFrame - 5 - keyLastFrame[index];
			keyLastFrame[index] = sceneFrame - 5;
			keyPending[index] = true;
		}else if (currentScene == 3 && key == 256 && GameWorld.pressCounter > 0){
			GameWorld.pressCounter--;
		}
	}

	public void keyReleased(int keyCode){
		// If updateKeys has already seen the key, the bit is cleared now. Otherwise the release
		// waits until clearReleasedKeys runs after the next frame, so a tap between two frames
		// still counts as one press.
		if ((keyPrevious & mapKeyCode(keyCode)) != 0){
			keyState &= ~mapKeyCode(keyCode);
		}else{
			keyReleasePending |= mapKeyCode(keyCode);
		}
	}

	public static boolean isKeyDown(int key){
		return (keyState & key) != 0;
	}

	public static boolean isKeyPressed(int key){
		return (keyPressedNow & key) != 0;
	}

	/**
	 * Returns the position of the highest set bit. For example, 16 gives 4, and both 1 and 0 give
	 * 0.
	 */
	public static int bitIndex(int mask){
		int index = 0;
		while (mask >> 1 != 0){
			mask >>= 1;
			index++;
		}
		return index;
	}

	/**
	 * Clears the pending flag, so each press is judged only once. Gaps of 1 to 4 frames count as a
	 * double tap.
	 */
	public static boolean isDoubleTap(int key){
		int index = bitIndex(key);
		if (!keyPending[index]){
			return false;
		}
		keyPending[index] = false;
		return keyInterval[index] > 0 && keyInterval[index] < 5;
	}

	/**
	 * Mask 4095 covers bits 1 to 2048, so the two soft keys (4096 and 8192) do not count as "any
	 * key".
	 */
	public static boolean isAnyKeyPressed(){
		return isKeyPressed(4095);
	}

	public static boolean isUpHeld(){
		return isKeyPressed(64) || isKeyDown(64);
	}

	public static boolean isDownHeld(){
		return isKeyPressed(4) || isKeyDown(4);
	}

	/**
	 * Device codes 1, 2, 5, 6 and 20 share their bits with keypad 2, 4, 6, 8 and 5, so arrows and
	 * keypad act alike. Codes 21 and 22 are the two soft keys. Keys not listed map to 0.
	 */
	private static int mapKeyCode(int keyCode){
		// Negative device codes are folded to positive, so one case covers both signs.
		if (keyCode < 0){
			keyCode = -keyCode;
		}
		switch (keyCode){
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
	 * Cancel is the right soft key (8192) unless swapSoftKeys is set.
	 */
	public static boolean isConfirmPressed(){
		if (swapSoftKeys){
			return isKeyPressed(4096);
		}
		return isKeyPressed(8192);
	}

	/**
	 * Select is the left soft key, or the other one when swapped, and fire (bit 256) always counts
	 * as select too.
	 */
	public static boolean isSelectPressed(){
		int key;
		if (swapSoftKeys){
			key = 8192;
		}else{
			key = 4096;
		}
		return isKeyPressed(key | 0x100);
	}

	/**
	 * The 167-px bar runs from x 4. For example, step 50 of 100 fills it to x 87. The tip needs
	 * textTable, which loadStrings fills during the startup loader.
	 */
	public static void drawLoadingBar(int progress, int total, boolean showTip){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		screen.setColor(60,60,60);
		screen.drawLine(4,184,171,184);
		screen.setColor(255,255,255);
		screen.drawLine(4,184,4+progress*167/total,184);
		if (showTip){
			screen.drawString(textTable[tipIndex],88,159,Graphics.TOP | Graphics.HCENTER);
		}
	}

	// 分帧加载关卡，sceneFrame每帧递增
	private static void loadStageStep(int level, int step){
		// Each step sets sceneFrame to one below the next step, and drawScene then adds one. For
		// example, step 1 sets 4, so the next frame runs step 5. Frames with no matching step only
		// redraw the bar.
		drawLoadingBar(step,100,true);
		screen.setColor(0xffffff);
		try{
			if (step == 1){
				releaseImages();
				sceneFrame = 4;
			}else if (step == 5){
				unloadEntities();
				collectGarbage();
				sceneFrame = 9;
			}else if (step == 10){
				unloadLevel();
				collectGarbage();
				sceneFrame = 14;
			}else if (step == 15){
				// The static dataStream keeps resources open across frames. "/m" is closed at step
				// 20, and "/a" stays open from step 25 until step 90.
				dataStream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
				readMap(dataStream,level);
				sceneFrame = 19;
			}else if (step == 20){
				dataStream.close();
				dataStream = null;
				onLevelLoaded();
				sceneFrame = 24;
			}else if (step == 25){
				dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
				Animation.all = new Animation[dataStream.readUnsignedShort()];
				sceneFrame = 29;
			}else if (step >= 30 && step < Animation.all.length+30){
				readAnimation(dataStream,spriteMask,step-30);
			}else if (step == 90){
				dataStream.close();
				dataStream = null;
			}else if (step == 91){
				dataStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
				readEntities(dataStream,level);
			}else if (step == 92){
				dataStream.close();
				dataStream = null;
				collectGarbage();
			}else if (step == 93){
				// Each entity gets the animation that matches its kind and shows its current frame
				// again. This needs the animations for those kinds to have been loaded through
				// spriteMask.
				for (int i = 0; i < GameWorld.entityCount; i++){
					GameWorld entity = GameWorld.entities[i];
					entity.sprite = Animation.all[entity.kind];
					entity.select(entity.cursor,false);
					entity.drawHbar();
				}
				sceneFrame = 99;
			}else if (step == 100){
				dataStream = null;
				resetView();
				// changeScene overwrites previousScene, so it is saved and restored to keep the scene
				// the player came from.
				int savedPreviousScene = previousScene;
				changeScene(14);
				previousScene = savedPreviousScene;
				GameWorld.tutorialMode = false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Clears all messages and requests a camera snap before GameWorld.prepareLevel sets up the
	 * level.
	 */
	public static void resetView(){
		snapCamera = true;
		needsRedraw = true;
		viewCenterX = 88;
		viewCenterY = 88;
		bannerTimer = 0;
		messageDelay = 0;
		toastTimer = 0;
		GameWorld.prepareLevel();
	}

	private static void loadStrings(){
		try{
			// Layout: a short count followed by that many modified-UTF strings, which become
			// textTable in order.
			DataInputStream dis = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
			short count = dis.readShort();
			textTable = new String[count];
			for (int i = 0; i < count; i++){
				textTable[i] = dis.readUTF();
			}
			dis.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A table of per-level byte offsets comes first. Level n skips offsets[n-1] bytes, and level 0
	 * reads right away. A level record holds a 64-bit animation mask, a flag byte, the map size in
	 * tiles, the tile size and one byte per tile.
	 */
	private static void readMap(DataInputStream dis, int level) throws Exception{
		int count = dis.readUnsignedShort();
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++){
			offsets[i] = dis.readInt();
		}
		if (level > 0){
			dis.skip(offsets[level-1]);
		}
		spriteMask = dis.readLong();
		mapFlags = dis.readUnsignedByte();
		mapWidth = dis.readUnsignedShort();
		mapHeight = dis.readUnsignedShort();
		tileWidth = dis.readUnsignedByte();
		tileHeight = dis.readUnsignedByte();
		mapData = new byte[mapWidth*mapHeight];
		for (int i = 0; i < mapData.length; i++){
			mapData[i] = dis.readByte();
		}
		if (level < count-1){
			dis.skip(offsets[count-1]-offsets[level]);
		}
		// For example, a map 40 tiles of 16 px wide is 640 px, so the camera can reach x 463.
		// maxCamY is the map's pixel height minus 205, and never below 0.
		minCamX = 0;
		maxCamX = mapWidth*tileWidth;
		mapPixelWidth = maxCamX;
		maxCamY = 0;
		maxCamY = mapHeight*tileHeight-204-1;
		maxCamY = Math.max(0,maxCamY);
	}

	/**
	 * Uses the same offset-table layout as readMap, and GameWorld.loadEntities reads the rest of
	 * the level's entry.
	 */
	private static void readEntities(DataInputStream dis, int level) throws Exception{
		int count = dis.readUnsignedShort();
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++){
			offsets[i] = dis.readInt();
		}
		if (level > 0){
			dis.skip(offsets[level-1]);
		}
		GameWorld.loadEntities(dis,false);
	}

	// 只加载本关用到的动画，其余跳过
	private static void readAnimation(DataInputStream dis, long mask, int index) throws Exception{
		// Each record starts with its byte size, so an animation that is not needed is skipped
		// without being parsed. Bit index of the level's mask decides whether it is loaded.
		short size = dis.readShort();
		if ((1L << index & mask) != 0L){
			Animation.all[index] = new Animation();
			Animation.all[index].id = index;
			Animation.all[index].load(dis);
			System.out.println(Runtime.getRuntime().freeMemory());
		}else{
			dis.skip(size);
		}
	}

	private static void loadSplashBinary() throws Exception{
	}

	/**
	 * Drops every level image and the tile data, and disposes every loaded animation, so the next
	 * level starts from an empty cache.
	 */
	public static void unloadLevel(){
		IMG_MAP = null;
		IMG_CUR = null;
		digitsLarge = null;
		digitsSmall = null;
		digitsMedium = null;
		badgeImage = null;
		bgLayer1 = null;
		bgLayer2 = null;
		floorLayer = null;
		mapData = null;
		if (textLines != null){
			for (int i = 0; i < textLines.length; i++){
				textLines[i] = null;
			}
			textLines = null;
		}
		if (Animation.imageCache != null){
			for (int i = 0; i < Animation.imageCache.length; i++){
				Animation.imageCache[i] = null;
			}
		}
		if (Animation.all != null){
			for (int i = 0; i < Animation.all.length; i++){
				if (Animation.all[i] != null){
					Animation.all[i].dispose();
					Animation.all[i] = null;
				}
			}
		}
	}

	/**
	 * Disposes each entity and buffered entity, then clears the shared references to them. The
	 * portraits are disposed even when there is no entity list, so GameWorld.portraits itself must
	 * not be null.
	 */
	public static void unloadEntities(){
		if (GameWorld.entities != null){
			for (int i = 0; i < GameWorld.entities.length; i++){
				if (GameWorld.entities[i] != null){
					GameWorld.entities[i].dispose();
					GameWorld.entities[i] = null;
				}
			}
			GameWorld.entities = null;
			for (int i = 0; i < GameWorld.zDrawBuffer.length; i++){
				if (GameWorld.zDrawBuffer[i] != null){
					GameWorld.zDrawBuffer[i].dispose();
					GameWorld.zDrawBuffer[i] = null;
				}
			}
			GameWorld.zDrawBuffer = null;
			GameWorld.hero = null;
			GameWorld.inventory = null;
			GameWorld.secondaryEntity = null;
			GameWorld.musicPlayer = null;
		}
		for (int i = 0; i < GameWorld.portraits.length; i++){
			if (GameWorld.portraits[i] != null){
				GameWorld.portraits[i].dispose();
				GameWorld.portraits[i] = null;
			}
		}
	}

	/**
	 * Stage 2 loads no far layer, and drawBackground skips that layer for stage 2.
	 */
	public static void loadLevelImages(){
		try{
			digitsSmall = Image.createImage("/shuzi.png");
			digitsLarge = Image.createImage("/shuzida.png");
			digitsMedium = Image.createImage("/number.png");
			badgeImage = Image.createImage("/zhan.png");
			switch (stage){
			case 0:
				bgLayer1 = Image.createImage("/level1_bj1.png");
				bgLayer2 = Image.createImage("/level1_bj2.png");
				floorLayer = Image.createImage("/level1_lumian.png");
				break;
			case 1:
				bgLayer1 = Image.createImage("/level1_bj1.png");
				bgLayer2 = Image.createImage("/level1_bj2.png");
				floorLayer = Image.createImage("/level1_lumian.png");
				break;
			case 2:
				bgLayer2 = Image.createImage("/level1_bj2.png");
				floorLayer = Image.createImage("/level2_lumian.png");
				break;
			case 3:
				bgLayer1 = Image.createImage("/level2_bj1.png");
				bgLayer2 = Image.createImage("/level2_bj2.png");
				floorLayer = Image.createImage("/level1_lumian.png");
				break;
			case 4:
				bgLayer1 = Image.createImage("/level2_bj1.png");
				bgLayer2 = Image.createImage("/level2_bj2.png");
				floorLayer = Image.createImage("/level1_lumian.png");
				break;
			case 5:
				bgLayer1 = Image.createImage("/level2_bj1.png");
				bgLayer2 = Image.createImage("/level2_bj2.png");
				floorLayer = Image.createImage("/level2_lumian.png");
				break;
			case 6:
				bgLayer1 = Image.createImage("/level3_bj1.png");
				bgLayer2 = Image.createImage("/level3_bj2.png");
				floorLayer = Image.createImage("/level3_lumian.png");
				break;
			case 7:
				bgLayer1 = Image.createImage("/level3_bj1.png");
				bgLayer2 = Image.createImage("/level3_bj2.png");
				floorLayer = Image.createImage("/level3_lumian.png");
				break;
			case 8:
				bgLayer1 = Image.createImage("/level3_bj1.png");
				bgLayer2 = Image.createImage("/level3_bj2.png");
				floorLayer = Image.createImage("/level3_lumian2.png");
				break;
			case 9:
				bgLayer1 = Image.createImage("/level3_bj1.png");
				bgLayer2 = Image.createImage("/level3_bj2.png");
				floorLayer = Image.createImage("/level3_lumian2.png");
				break;
			case 10:
				bgLayer1 = Image.createImage("/level3_bj1.png");
				bgLayer2 = Image.createImage("/level3_bj2.png");
				floorLayer = Image.createImage("/level3_lumian2.png");
				break;
			default:
				break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// 三层横向平铺的背景：远景、中景、路面
	public static void drawBackground(){
		// The clip is reset first, because drawNumber and other drawing may have changed it.
		screen.setClip(0,0,176,204);
		screen.clipRect(0,0,176,204);
		if (GameWorld.hideEntities){
			screen.setColor(0,0,0);
			screen.fillRect(0,0,176,204);
		}else{
			if (stage != 2){
				int offset = farLayerOffset;
				Image far = bgLayer1;
				int width = bgLayer1.getWidth();
				int height = bgLayer1.getHeight();
				int y = farLayerY[stage/3];
				// A layer is tiled from start = offset % width. The piece from start to the
				// image's end goes at x 0, and the remaining 176-(width-start) px is filled with
				// whole copies and a partial one. For example, width 100 at offset 130 gives a
				// 70-px piece, one full tile at 70 and 6 px at 170.
				int start = offset % width;
				int tiles = (176-(width-start))/width;
				int rest = (176-(width-start))%width;
				drawImagePart(far,start,0,width-start,height,Sprite.TRANS_NONE,0,y,0);
				// A negative remainder means the first piece already covers the screen.
				if (176-(width-start) >= 0){
					if (tiles == 0){
						drawImagePart(far,0,0,176-(width-start),height,Sprite.TRANS_NONE,width-start,y,0);
					}else if (rest == 0){
						for (int n = 0; n < tiles+1; n++){
							drawImagePart(far,0,0,width,height,Sprite.TRANS_NONE,width-start+width*n,y,0);
						}
					}else{
						for (int n = 0; n < tiles; n++){
							drawImagePart(far,0,0,width,height,Sprite.TRANS_NONE,width-start+width*n,y,0);
						}
						drawImagePart(far,0,0,rest,height,Sprite.TRANS_NONE,width-start+width*tiles,y,0);
					}
				}
			}
			Image middle = bgLayer2;
			int width = bgLayer2.getWidth();
			int height = bgLayer2.getHeight();
			// The middle layer and the floor scroll at full camera speed. Only the far layer uses
			// the quarter-speed offset.
			int offset = camX;
			int y = middleLayerY[stage/3];
			int start = offset % width;
			int tiles = (176-(width-start))/width;
			int rest = (176-(width-start))%width;
			drawImagePart(middle,start,0,width-start,height,Sprite.TRANS_NONE,0,y,0);
			if (176-(width-start) >= 0){
				if (tiles == 0){
					drawImagePart(middle,0,0,176-(width-start),height,Sprite.TRANS_NONE,width-start,y,0);
				}else if (rest == 0){
					for (int n = 0; n < tiles+1; n++){
						drawImagePart(middle,0,0,width,height,Sprite.TRANS_NONE,width-start+width*n,y,0);
					}
				}else{
					for (int n = 0; n < tiles; n++){
						drawImagePart(middle,0,0,width,height,Sprite.TRANS_NONE,width-start+width*n,y,0);
					}
					drawImagePart(middle,0,0,rest,height,Sprite.TRANS_NONE,width-start+width*tiles,y,0);
				}
			}
			Image floor = floorLayer;
			int floorWidth = floorLayer.getWidth();
			int floorHeight = floorLayer.getHeight();
			int floorOffset = camX;
			int floorY = floorLayerY[stage/3];
			int floorStart = floorOffset % floorWidth;
			int floorTiles = (176-(floorWidth-floorStart))/floorWidth;
			int floorRest = (176-(floorWidth-floorStart))%floorWidth;
			// Tile number under the left edge, used to mirror every second floor tile.
			int tileIndex = floorOffset / floorWidth;
			// 这些关卡的路面每隔一块水平翻转
			if (stage != 2 && stage != 5 && stage != 8 && stage != 9 && stage != 10){
				drawImagePart(floor,floorStart,0,floorWidth-floorStart,floorHeight,Sprite.TRANS_NONE,0,floorY,0);
			}else{
				drawImagePart(floor,floorStart,0,floorWidth-floorStart,floorHeight,tileIndex%2==0?Sprite.TRANS_NONE:Sprite.TRANS_MIRROR,0,floorY,0);
			}
			if (176-(floorWidth-floorStart) >= 0){
				if (floorTiles == 0){
					if (stage != 2 && stage != 5 && stage != 8 && stage != 9 && stage != 10){
						drawImagePart(floor,0,0,176-(floorWidth-floorStart),floorHeight,Sprite.TRANS_NONE,floorWidth-floorStart,floorY,0);
					}else{
						// A mirrored tile's left part comes from the right end of the source
						// image, so the source region is taken from there.
						drawImagePart(floor,floorWidth-(176-(floorWidth-floorStart)),0,176-(floorWidth-floorStart),floorHeight,Sprite.TRANS_MIRROR,
								floorWidth-floorStart,floorY,0);
					}
				}else if (floorRest == 0){
					for (int n = 0; n < floorTiles+1; n++){
						drawImagePart(floor,0,0,floorWidth,floorHeight,Sprite.TRANS_NONE,floorWidth-floorStart+floorWidth*n,floorY,0);
					}
				}else{
					for (int n = 0; n < floorTiles; n++){
						drawImagePart(floor,0,0,floorWidth,floorHeight,Sprite.TRANS_NONE,floorWidth-floorStart+floorWidth*n,floorY,0);
					}
					drawImagePart(floor,0,0,floorRest,floorHeight,Sprite.TRANS_NONE,floorWidth-floorStart+floorWidth*floorTiles,floorY,0);
				}
			}
		}
	}

	private static void onLevelLoaded(){
		loadLevelImages();
		needsRedraw = true;
		snapCamera = true;
	}

	/**
	 * Both ends are included, and reversed bounds are swapped. For example, (46,69) yields one of
	 * 24 values.
	 */
	public static int randomBetween(int min, int max){
		if (max == min){
			return min;
		}
		if (max < min){
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Math.abs(rng.nextInt()) % (max-min+1) + min;
	}

	/**
	 * The two splash images load on every call. The confirm icons and the UI sheet load only once.
	 * Load errors are ignored, so those images may stay null.
	 */
	public static void loadSplashImages(){
		try{
			splashImage1 = Image.createImage("/"+splashFile1);
			splashImage2 = Image.createImage("/"+splashFile2);
			if (IMG_XJ == null){
				IMG_XJ = Image.createImage("/confirm.png");
				uiImage = Image.createImage("/ui.png");
			}
		}catch (Exception e){
		}
	}

	public static void releaseSplashImages(){
		splashImage1 = null;
		splashImage2 = null;
	}

	/**
	 * This is the first scene at startup. Frame 0 loads images only. Frames 1 to 19 show the first
	 * image and 20 to 39 the second. At frame 40 the images are released and the sound prompt
	 * opens.
	 */
	public static void drawSplashScreen(){
		screen.setColor(0xffffff);
		screen.fillRect(0,0,176,204);
		if (sceneFrame == 0){
			loadSplashImages();
			return;
		}
		Image img;
		if (sceneFrame < 20){
			img = splashImage1;
		}else{
			img = splashImage2;
		}
		if (sceneFrame < 40){
			screen.drawImage(img,(176-img.getWidth())/2,(204-img.getHeight())/2,Graphics.TOP | Graphics.LEFT);
		}else{
			screen.drawImage(img,(176-img.getWidth())/2,(204-img.getHeight())/2,Graphics.TOP | Graphics.LEFT);
			releaseSplashImages();
			changeScene(6);
		}
	}

	public static void drawProgressScreen(){
		int y1 = 67;
		drawPanel(0,y1,176,70,false,
				false,false,null);
		String s[] = {"消费2元原地复活","选则否读取记录","您是否需要复活?"};
		drawOutlinedText(screen,s[0],88,y1+5,16|1);
		drawOutlinedText(screen,s[1],88,y1+25,16|1);
		drawOutlinedText(screen,s[2],88,y1+45,16|1);
		drawConfirmIcons();
		if (isSelectPressed()){
			// After successful verification, the hero comes back where it fell: HP and MP are
			// refilled, it is made visible and active, set back onto its lane's ground, given
			// frame 15 and mode 2, and the camera snaps. If verification fails or cancel is
			// pressed, gameplay resumes and clearSession is called.
			if (LicenseChecker.verify(chargeCode,chargePoint)){
				GameWorld.hp = GameWorld.maxHp;
				GameWorld.mp = GameWorld.maxMp;
				GameWorld.hero.visible = true;
				GameWorld.hero.active = true;
				GameWorld.hero.posY = GameWorld.laneY[GameWorld.hero.lane];
				GameWorld.hero.frame = 15;
				GameWorld.setMode(2);
				snapCamera = true;
				needsRedraw = true;
				updateCamera(true);
				changeScene(3);
			}else{
				pendingSave = false;
				changeScene(3);
				GameWorld.clearSession();
			}
		}else if (isConfirmPressed()){
			pendingSave = false;
			changeScene(3);
			GameWorld.clearSession();
		}
	}

	/**
	 * Draws the lines wrapTextL prepared on the exit confirmation. Select also sets openUrlOnExit,
	 * which run acts on after the loop. Both keys end the loop.
	 */
	public static void drawExitScreen(){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		screen.setColor(0xffffff);
		for (int i = 0; i < textLines.length; i++){
			drawOutlinedText(screen,textLines[i],20,50+22*i,Graphics.TOP | Graphics.LEFT);
		}
		drawConfirmIcons();
		if (isSelectPressed()){
			try{
				musicEnabled = false;
				openUrlOnExit = true;
				stopLoop();
			}catch (Exception e){
			}
		}else if (isConfirmPressed()){
			stopLoop();
		}
	}

	/**
	 * Either answer starts the startup loader with pendingSave false, so it ends at the title
	 * menu.
	 */
	public static void drawSoundPrompt(){
		screen.setColor(0);
		screen.fillRect(0,0,176,204);
		drawPanel(0,4,176,196,false,false,false,null);
		screen.setColor(0xffffff);
		drawOutlinedText(screen,"开启音乐？",88,102,Graphics.TOP | Graphics.HCENTER);
		drawConfirmIcons();
		if (isSelectPressed()){
			musicEnabled = true;
			pendingSave = false;
			changeScene(2);
		}else if (isConfirmPressed()){
			musicEnabled = false;
			pendingSave = false;
			changeScene(2);
		}
	}

	/**
	 * Black copies offset one pixel diagonally in four directions make the outline. Graphics is
	 * left with the light text colour.
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor){
		if (s==null || s.equals("")){
			return;
		}
		g.setColor(0x000000);
		g.drawString(s, x-1, y-1, anchor);
		g.drawString(s, x-1, y+1, anchor);
		g.drawString(s, x+1, y-1, anchor);
		g.drawString(s, x+1, y+1, anchor);

		g.setColor(0xfffff1);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * The two 17x14 icons swap sides with swapSoftKeys, so each icon stays over the soft key that
	 * has that role.
	 */
	public static void drawConfirmIcons(){
		if (swapSoftKeys){
			drawImageRegion(IMG_XJ,0,0,17,14,Sprite.TRANS_NONE,156,183,0);
			drawImageRegion(IMG_XJ,17,0,17,14,Sprite.TRANS_NONE,3,183,0);
		}else{
			drawImageRegion(IMG_XJ,17,0,17,14,Sprite.TRANS_NONE,156,183,0);
			drawImageRegion(IMG_XJ,0,0,17,14,Sprite.TRANS_NONE,3,183,0);
		}
	}

	/**
	 * Writes a single record, id 1, in store "temp". Field order and array lengths must match
	 * loadRecord exactly, because no lengths are stored. Without a hero, the position is written
	 * as -1,-1 on lane 1.
	 */
	public static void saveRecord(){
		try{
			RecordStore recordStore = RecordStore.openRecordStore("temp",true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(GameWorld.easyMode);
			dos.writeInt(stage);
			dos.writeByte(GameWorld.saveSlot);

			if (GameWorld.hero==null){
				dos.writeInt(-1);
				dos.writeInt(-1);
				dos.writeInt(1);
			}else{
				dos.writeInt(GameWorld.hero.x);
				dos.writeInt(GameWorld.hero.posY);
				dos.writeInt(GameWorld.hero.lane);
			}

			dos.writeInt(GameWorld.turns);
			dos.writeInt(GameWorld.hp);
			dos.writeInt(GameWorld.maxHp);
			dos.writeInt(GameWorld.mp);
			dos.writeInt(GameWorld.maxMp);
			dos.writeInt(GameWorld.exp);

			dos.writeInt(GameWorld.atkLo);
			dos.writeInt(GameWorld.atkHi);
			dos.writeInt(GameWorld.critChance);
			dos.writeInt(GameWorld.def);
			dos.writeInt(GameWorld.dodge);
			dos.writeInt(GameWorld.mAtk);
			dos.writeInt(GameWorld.mDef);

			dos.writeInt(GameWorld.level);

			for (int k = 0; k < 3; k++){
				dos.writeBoolean(unlockedFlags[k]);
			}

			dos.writeShort(GameWorld.itemCount);
			dos.write(GameWorld.equipSlots);
			dos.write(GameWorld.itemSlots);
			dos.write(DataLoader.flags);

			dos.flush();
			byte[] data = baos.toByteArray();

			// The first save adds record 1, and setRecord then writes the same bytes over it.
			// Every later save just overwrites record 1.
			if (recordStore.getNumRecords()<1){
				recordStore.addRecord(data,0,data.length);
			}
			recordStore.setRecord(1,data,0,data.length);
			recordStore.closeRecordStore();
			dos.close();
			baos.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The hero position goes into GameWorld.restoreX, restoreY and restoreLane rather than into an
	 * entity, for use when the level is rebuilt. An empty store leaves every field as it was.
	 */
	public static void loadRecord(){
		try{
			RecordStore recordStore = RecordStore.openRecordStore("temp",true);
			if (recordStore.getNumRecords()>0){
				ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				GameWorld.easyMode = dis.readBoolean();
				stage = dis.readInt();
				GameWorld.saveSlot = dis.readByte();
				GameWorld.restoreX = dis.readInt();
				GameWorld.restoreY = dis.readInt();
				GameWorld.restoreLane = dis.readInt();

				GameWorld.turns = dis.readInt();
				GameWorld.hp = dis.readInt();
				GameWorld.maxHp = dis.readInt();
				GameWorld.mp = dis.readInt();
				GameWorld.maxMp = dis.readInt();
				GameWorld.exp = dis.readInt();

				GameWorld.atkLo = dis.readInt();
				GameWorld.atkHi = dis.readInt();
				GameWorld.critChance = dis.readInt();
				GameWorld.def = dis.readInt();
				GameWorld.dodge = dis.readInt();
				GameWorld.mAtk = dis.readInt();
				GameWorld.mDef = dis.readInt();

				GameWorld.level = dis.readInt();

				for (int k = 0; k < 3; k++){
					unlockedFlags[k] = dis.readBoolean();
				}

				GameWorld.itemCount = dis.readShort();
				dis.read(GameWorld.equipSlots);
				dis.read(GameWorld.itemSlots);
				dis.read(DataLoader.flags);
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opening with create set makes an empty store if none exists. A failed open returns false.
	 */
	public static boolean hasSaveRecord(){
		boolean result = false;
		try{
			RecordStore recordStore = RecordStore.openRecordStore("temp",true);
			if (recordStore.getNumRecords() < 1){
				result = false;
			}else{
				result = true;}
			recordStore.closeRecordStore();
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	// 分帧加载启动资源
	public static void loadStageData(int step){
		// The step is sceneFrame, drawn as step/9 of the bar, so step 4 fills 74 px. Strings and
		// the splash data load only on the first run.
		drawLoadingBar(step,9,false);
		try{
			switch (step){
			case 0:
			case 8:
				break;
			case 1:
				stopMusic();
				break;
			case 2:
				if (firstLoad)
					loadStrings();
				break;
			case 3:
				unloadLevel();
				break;
			case 4:
				unloadEntities();
				break;
			case 5:
				loadImages();
				break;
			case 6:
				if (firstLoad)
					loadSplashBinary();
				break;
			case 7:
				loadMapImages();
				break;
			// The step after 8 ends the load. It clears firstLoad, then goes to the intro map when
			// pendingSave is set, or to the title menu otherwise.
			default:
				firstLoad = false;
				if (pendingSave){
					pendingSave = false;
					changeScene(17);
					break;
				}
				changeScene(1);
				setSubState(0);
				break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * "/s.bin" starts with an int count and count int offsets. Song i is the bytes between offsets
	 * i and i+1, so three songs need at least four offsets. The players are created but not
	 * realized. Any error leaves the rest unset without a message.
	 */
	public static void loadMusic(){
		try{
			DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			int count = dis.readInt();
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++){
				offsets[i] = dis.readInt();
			}
			players = new Player[3];
			for (int i = 0; i < 3; i++){
				byte[] data = new byte[offsets[i+1]-offsets[i]];
				dis.readFully(data);
				InputStream is = new ByteArrayInputStream(data);
				players[i] = Manager.createPlayer(is,"audio/midi");
				is.close();
			}
			dis.close();
		}catch (Exception e){}
	}

	/**
	 * Skips the bytes of the songs before index and builds only that player, realized and
	 * prefetched, so it is ready to start.
	 */
	private static void loadMusicAt(int index){
		try{
			DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			int count = dis.readInt();
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++){
				offsets[i] = dis.readInt();
			}
			int j = 0;
			while (j < 3){
				int size = offsets[j+1]-offsets[j];
				if (j<index){
					dis.skip(size);
					j++;
					continue;
				}
				byte[] data = new byte[size];
				dis.readFully(data);
				InputStream is = new ByteArrayInputStream(data);
				players[j] = Manager.createPlayer(is,"audio/midi");
				is.close();
				players[j].realize();
				players[j].prefetch();
				dis.close();
				return;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * While music is off, or for index -1, only currentSong is recorded. Turning music on later
	 * then plays that song. Changing songs stops the old one, which also closes it.
	 */
	public static void playMusic(int index){
		if (!musicEnabled || index==-1){
			currentSong = index;
			return;
		}
		try{
			if (index != currentSong){
				stopMusic();
			}
			currentSong = index;
			if (players[currentSong]==null)
				loadMusicAt(currentSong);
			// Stopping a started player first lets start() restart it.
			if (players[currentSong].getState()==Player.STARTED){
				players[currentSong].stop();
			}
			players[currentSong].setLoopCount(-1);
			players[currentSong].start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * currentSong is kept, so a later playMusic(currentSong) rebuilds the player and resumes that
	 * song.
	 */
	public static void stopMusic(){
		if (currentSong==-1)
			return;
		if (players[currentSong]==null)
			return;
		try{
			if (players[currentSong].getState()==Player.STARTED){
				players[currentSong].stop();
			}
			// The player is closed and nulled, so the next playMusic reloads it.
			if (players[currentSong].getState()==Player.PREFETCHED){
				players[currentSong].deallocate();
			}
			players[currentSong].close();
			players[currentSong] = null;
		}catch (Exception e){
		}
	}

	/**
	 * The 500 ms sleep runs on the paint thread, so each loading step that calls this holds its
	 * frame for at least half a second.
	 */
	public static void collectGarbage() throws InterruptedException{
		System.gc();
		Thread.sleep(500L);
	}

	// 按宽度和"|"、"\n"分行
	public static void wrapText(String text, int wrapLength){
		// The first pass counts lines so the array fits, and the second pass fills it. A line ends
		// once its width reaches wrapLength, so it can go over by its last character. The
		// separators are dropped. Empty text, or text ending in a separator, leaves a null last
		// entry, which the drawing loops skip.
		int start = 0;
		int charPos = 0;
		int lines = 1;
		for (int i = 0; i < text.length(); i++){
			if (text.charAt(i)=='|' || text.charAt(i)=='\n' || charPos>=wrapLength){
				lines++;
				charPos = 0;
			}
			charPos += font.charWidth(text.charAt(i));
		}
		textLines = new String[lines];
		int linesWritten = 0;
		int i = 0;
		charPos = 0;
		while (i < text.length()){
			while (i < text.length() && text.charAt(i)!='|'
					&& text.charAt(i)!='\n' && charPos<wrapLength){
				charPos += font.charWidth(text.charAt(i));
				i++;
			}
			textLines[linesWritten] = text.substring(start, i);
			linesWritten++;
			charPos = 0;
			if (i < text.length() && (text.charAt(i)=='|'
					|| text.charAt(i)=='\n')){
				i++;
			}
			start = i;
		}
	}

	// 转场效果：方块按螺旋顺序铺满屏幕
	public static void updateSpiralWipe(boolean fill){
		// Each call fills one cell of the 4x4 grid, moving right, down, left, then up. After the
		// outer ring of 12 cells, gridLimit drops to 2 for the inner 4. After 16 calls gridPass is
		// 2, which callers check before they reset the fields.
		switch (gridDir){
		case 0:
			gridRow = gridPass;
			gridCol = gridPass;
			if (gridStep < gridLimit-1){
				gridStep++;
				if (gridStep == gridLimit-1)
					gridDir = 1;
			}
			wipeGrid[gridRow][(gridCol+gridStep-1)] = fill;
			if (gridDir == 1){
				gridCol += gridStep;
				gridStep = 0;
			}
			break;
		case 1:
			if (gridStep < gridLimit-1){
				gridStep++;
				if (gridStep == gridLimit-1)
					gridDir = 2;
			}
			wipeGrid[(gridRow+gridStep-1)][gridCol] = fill;
			if (gridDir == 2){
				gridRow += gridStep;
				gridStep = 0;
			}
			break;
		case 2:
			if (Math.abs(gridStep) < gridLimit-1){
				gridStep--;
				if (Math.abs(gridStep) == gridLimit-1)
					gridDir = 3;
			}
			wipeGrid[gridRow][(gridCol+gridStep+1)] = fill;
			if (gridDir == 3){
				gridCol += gridStep;
				gridStep = 0;
			}
			break;
		case 3:
			if (Math.abs(gridStep) < gridLimit-1){
				gridStep--;
				if (Math.abs(gridStep) == gridLimit-1)
					gridDir = 0;
			}
			wipeGrid[(gridRow+gridStep+1)][gridCol] = fill;
			if (gridDir == 0){
				gridRow += gridStep;
				gridStep = 0;
				if (gridPass <= 1){
					gridLimit -= 2;
					gridPass++;
				}
			}
			break;
		default:
			break;
		}
		screen.setColor(0x0);
		// The first index is the x column. Each marked cell paints 16 squares of 16 px, spaced 64
		// px apart, so the grid covers the 176x204 screen.
		for (int l = 0; l < wipeGrid.length; l++){
			for (int r = 0; r < wipeGrid[l].length; r++){
				if (wipeGrid[l][r]){
					for (int i = 0; i < 4; i++){
						for (int j = 0; j < 4; j++){
							screen.fillRect(16*l+64*i, 16*r+64*j, 16, 16);
						}
					}
				}
			}
		}
	}

	public static String appId = "YOUR_APP_ID";
	public static MIDlet midlet;
	public static GameScreen instance;
	/**
	 * The constructor replaces this value.
	 */
	public static String chargeCode = "60300";
	public static String versionTag = "2";
	public static int chargePoint = 6;
	private static boolean running = true;
	public static long frameCount = 0L;
	private static long frameStart = 0L;
	private static long lastFpsTime = 0L;
	public static int fps = 0;
	public static long frameTime = 0L;
	public static int sleepTime = 0;
	private static boolean paused = false;
	/**
	 * Starts at 7, the splash screen, which then leads to the sound prompt and the startup loader.
	 */
	public static int currentScene = 7;
	public static int previousScene = 3;
	public static boolean inGameMenu = false;
	/**
	 * Counts frames within the current scene. changeScene, setMenuState and several handlers set
	 * it, and loaders use it as their step number.
	 */
	public static int sceneFrame = 0;
	public static long lastTick = -1L;
	public static Graphics screen;
	public static int targetX = 0;
	public static int targetY = 0;
	public static int camX = 0;
	public static int camY = 0;
	public static int farLayerOffset = 0;
	public static int layerY1 = 0;
	public static int layerOffsetB = 0;
	public static int layerY2 = 0;
	/**
	 * Largest camera step per axis per frame, in pixels.
	 */
	public static int cameraSpeed = 16;
	public static boolean snapCamera = true;
	public static int viewCenterX = 0;
	public static int viewCenterY = 0;
	public static Font font;
	/**
	 * -1 while moving through a list, 0 while an action list is open, 1 while info text shows.
	 * Scene 0 and 13 also use it to mark the wipe as finished.
	 */
	public static int menuAction = -1;
	public static int minCamX;
	public static int maxCamX;
	public static int mapPixelWidth;
	public static int maxCamY;
	public static long startTime = 0L;
	public static long pauseTime = 0L;
	public static long elapsedTime = 0L;
	public static long lastUpdate = 0L;
	public static long lastKeyTime = 0L;
	public static long idleTime = 0L;
	public static boolean timerRunning = false;
	public static long bonusTime = 0L;
	public static long bonusStart = 0L;
	public static long bonusEnd = 0L;
	public static long bonusElapsed = 0L;
	public static boolean bonusActive = false;
	public static int reservedCounter = 0;
	public static int menuCursor = 0;
	private static int menuOffset = 163;
	public static Image IMG_BJT;
	public static Image IMG_TBS1;
	public static Image IMG_BJJ;
	public static Image titleBackground;
	public static Image IMG_TBS;
	public static Image IMG_BJC;
	public static Image IMG_XJ;
	public static int titleState = 0;
	public static String[] gameMenuItems = {"继续游戏", "", "读取记录", "退出游戏"};
	public static String[] soundLabels = {"关闭音乐", "开启音乐"};
	public static int[] menuFlags = {1, 1};
	public static boolean hasSave = true;
	private static int titleScroll = 176;
	private static int blinkFrame = 0;
	/**
	 * Line numbers of the help text's "$" markers, in order, filled once per visit to the help
	 * page.
	 */
	public static final int[] rowIndices = new int[3];
	public static final String[] mainMenuLabels = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
	public static final String[] difficultyLabels = {"简单", "困难"};
	public static int introStep = 0;
	public static int pageIndex = 0;
	public static int typedChars = 0;
	public static int statusPage = 0;
	public static String[] attributeLabels = {"属性", "装备", "物品"};
	public static String[] equipSlotLabels = {"头盔：", "衣服：", "护腿：", "手套：", "靴子：", "武器："};
	public static String[] equipActions = {"查看", "卸下", "取消"};
	/**
	 * Replaced at runtime by one of the three lists below, depending on the item type.
	 */
	public static String[] itemActions = {"查看", "丢弃", "取消"};
	public static String[] equipActionsAlt = {"查看", "丢弃", "取消"};
	public static String[] bagActions = {"查看", "使用", "丢弃", "取消"};
	public static String[] bagActionsAll = {"查看", "使用", "丢弃", "分解", "取消"};
	public static String[] equipOptions = {"查看", "装备", "取消"};
	public static int equipSelect = 0;
	public static int pageSelect = 0;
	public static int bagSelect;
	public static Image uiImage;
	public static int scriptMode = 0;
	public static boolean cameraMoving = false;
	public static boolean followHero = true;
	public static boolean dialogOverWorld = false;
	public static int walkTargetX = 0;
	public static int walkTargetY = 0;
	public static int fadeLevel = 0;
	public static int fadeStep = 0;
	public static int waitFrames = 0;
	public static int speakerIndex;
	public static String dialogText;
	public static short confirmSlot;
	public static String[] yesNoLabels = {"是", "否"};
	public char[] colon = {':'};
	public static Image IMG_MAP;
	public static Image IMG_CUR;
	public static int spareCount = 0;
	public static boolean[] unlockedFlags = {false, false, false};
	/**
	 * Pixel positions on the overworld map for the three reached-area markers, indexed like
	 * unlockedFlags.
	 */
	public static final int[][] unlockPositions = {{50, 50}, {85, 50}, {140, 15}};
	public static boolean textDone = false;
	/**
	 * A byte, so showStatus's 30-tick value fits. It counts down once for each drawMessageBanner
	 * call.
	 */
	public static byte toastTimer = 0;
	public static String toastText;
	public static int messageDelay = 0;
	public static int bannerTimer = 0;
	public static String bannerText;
	public static int toastColor = 0;
	public static int listScroll = 0;
	public static byte expMultiplier = 1;
	public static boolean specialSave = false;
	public static boolean paidSave = false;
	public static int progressPhase = 0;
	/**
	 * Bits for keys currently down, combined from mapKeyCode values. keyPrevious and keyPressedNow
	 * are derived from it once per frame.
	 */
	private static int keyState = 0;
	private static int keyPressedNow = 0;
	private static int keyPrevious = 0;
	private static int keyReleasePending = 0;
	/**
	 * Indexed by bitIndex of a key bit, so bits up to 8192 (index 13) fit in 14 entries.
	 */
	public static int[] keyLastFrame = new int[14];
	public static boolean[] keyPending = new boolean[14];
	public static int[] keyInterval = new int[14];
	public static boolean swapSoftKeys = false;
	public static int stage = 0;
	public static int tipIndex = 46;
	public static DataInputStream dataStream;
	/**
	 * Bit i set means the current level needs animation i, read from the map record.
	 */
	private static long spriteMask = 0L;
	public static String[] textTable;
	public static Image digitsSmall;
	public static Image digitsLarge;
	public static Image digitsMedium;
	public static Image badgeImage;
	public static Image bgLayer1;
	public static Image bgLayer2;
	public static Image floorLayer;
	/**
	 * Indexed by stage/3, so stages 9 and 10 use entry 3.
	 */
	public static int[] farLayerY = {12, 0, 69, 69};
	public static int[] middleLayerY = {0, 0, 0, 0};
	public static int[] floorLayerY = {147, 147, 120, 120};
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static byte[] mapData;
	public static int mapFlags = 0;
	public static int spareValue = 0;
	private static int[] spareInts = new int[2];
	public static boolean needsRedraw;
	private static Random rng = new Random(System.currentTimeMillis());
	public static Image splashImage1;
	public static Image splashImage2;
	public static String splashFile1 = "yidong.png";
	public static String splashFile2 = "logo.png";
	public static boolean openUrlOnExit = false;
	private static boolean firstLoad = true;
	/**
	 * Set when a loader should finish on the intro map instead of the title menu.
	 */
	private static boolean pendingSave = false;
	public static boolean musicEnabled = true;
	/**
	 * Index into players of the song last asked for, or -1 for none.
	 */
	private static int currentSong = -1;
	private static final String[] musicTypes = {"audio/midi", "audio/midi", "audio/midi"};
	private static Player[] players;
	public static String[] textLines;
	/**
	 * Squares covered by the spiral wipe, shared by every wipe until the callers reset the fields.
	 */
	public static boolean[][] wipeGrid = new boolean[4][4];
	public static int gridRow = 0;
	public static int gridCol = 0;
	public static int gridPass = 0;
	public static int gridStep = 0;
	public static int gridLimit = 4;
	public static int gridDir = 0;
}
