/*
 * Runs the map screen of the game: it builds a stage and its hero from a GameData record, then
 * loops at about 66 ms per frame, painting the map, player sprite, overlays and weather particles,
 * reading one key and running each zone's triggers. Keys move the hero, press an action, open a
 * three-page info menu or open a sub-screen. A yes/no dialog or the game-over screen clears
 * running to end the loop. The static instance points at the latest controller, and several
 * methods reach shared state through it rather than through this. The weather effects and the
 * game-over animation share the particle arrays, so allocSprites replaces whatever the weather was
 * using.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameController
{
	/**
	 * Set by the constructor before init runs, so code reached during setup already sees this
	 * controller through it.
	 */
	public static GameController instance;
	/**
	 * Lets the game loop run extra passes of zone triggers before the next repaint.
	 */
	public boolean redrawRequested;
	public int mask;
	public boolean paused;
	public boolean running;
	public GameData config;
	public StageMap stage;
	public Hero hero;
	public Graphics graphics;
	public GameCanvas canvas;
	public Sprite speakFrame;
	public Image speakWait;
	public Hashtable imageCache;
	/**
	 * Camera offsets are added to map coordinates when painting; on maps larger than the screen
	 * they are zero or negative, as clampCameraX and clampCameraY produce.
	 */
	public int cameraX;
	public int cameraY;
	public Sprite overlay;
	/**
	 * When false, processInput neither polls a key nor moves the hero.
	 */
	public boolean active;
	/**
	 * Gates the sub-screen opened by key -7.
	 */
	public boolean canRestart;
	public int[] effectData;
	public int[] backgroundPixels;
	public LayerManager layers;
	public int layerY;
	public int layerX;
	public Sprite playerSprite;
	public int[] frameDurations;
	public boolean animating;
	public int frameTimer;
	public int spriteOffsetX;
	public int spriteOffsetY;
	/**
	 * Selects the weather drawn by drawEffects: 1 sparkles, 2 rain, 3 snow, and any other value
	 * draws nothing.
	 */
	public int mode;
	/**
	 * Passed to drawEffects as the particle count, so it must not exceed the length of the
	 * particle arrays.
	 */
	public int bgOffset;
	public Sprite effectSprite;
	public Sprite dropSprite;
	public int[] frames;
	// sin(n) for n in radians, scaled by 10000
	public static final int[] sineTable;
	/**
	 * Meaning depends on the effect: in rain and snow only speeds[0] is read, as the leftward
	 * drift for every particle; in sparkles each entry is a sine-table phase; in the game-over
	 * animation it is the fall speed.
	 */
	public int[] speeds;
	/**
	 * Per-particle step: the fall speed in the weather effects and the rightward speed in the
	 * game-over animation.
	 */
	public int[] velocities;
	public int[] xPositions;
	public int[] yPositions;
	public Sprite titleSprite;
	public int[] transforms;
	public int dropSpeed;
	/**
	 * After each frame this holds either the time slept to fill the 66 ms budget or, on a slow
	 * frame, the time the frame took.
	 */
	public int frameMs;
	/**
	 * Non-null only while loadStage runs.
	 */
	public DataInputStream textStream;
	public static boolean strongEnabled;
	public String[] menuLabels;
	public String[][] menuPages;
	public int menuIndex;
	/**
	 * scrollPos is the pixel scroll of the current menu page; scrollTick counts frames held at the
	 * bottom before the page jumps back to the top.
	 */
	public int scrollPos;
	public int scrollTick;
	public boolean menuDone;

	public GameController(GameCanvas canvas, Graphics graphics, int[] backgroundPixels, GameData config) {
		this.mask = 1879048192;
		this.paused = false;
		this.running = true;
		this.imageCache = new Hashtable();
		this.active = true;
		this.canRestart = true;
		// PNG signature and IEND chunk bytes, not used
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		instance = this;
		this.canvas = canvas;
		this.graphics = graphics;
		this.backgroundPixels = backgroundPixels;
		this.config = config;
		// init needs every field above already set, since it loads the stage and reads config.
		this.init();
	}

	private void init() {
		TitleScreen.fillScreen(this.graphics, 0);
		flushCanvas();
		Actor.blankImage = TitleScreen.loadImage("/images/system/manempty.png");
		this.loadSpeakImages();
		// The stage is loaded before the menu text; loadStage builds the hero, the camera and the
		// zone triggers.
		this.loadStage();
		this.menuLabels = new String[4];
		this.menuPages = new String[3][];

		// Menu.texts 5 to 8 become the title and three row labels; texts 9 to 11 are passed to
		// wrapText with '|' and 186, one page per row, so page i belongs to label i+1.
		for(int index = 0; index < this.menuLabels.length; ++index) {
			this.menuLabels[index] = Menu.texts[5 + index];
			if(index < this.menuPages.length) {
				this.menuPages[index] = TitleScreen.wrapText(Menu.texts[9 + index], '|', 186);
			}
		}

		strongEnabled = Menu.isDone("lu_1_strong");
	}

	/**
	 * Builds the map config.mapId names, with the hero on it; init builds the first map with
	 * it and a map transfer (Command) every later one.
	 */
	public final void loadStage() {
		// The text stream is opened before StageMap is built and closed once the setup ends, so
		// any reads from it must happen inside this setup.
		this.textStream = this.openText(this.config.mapId);
		this.stage = new StageMap(this.config.mapId);
		this.stage.zoneFlags = this.config.getTable(this.config.mapId);
		// The hero must exist before centerCamera, which reads its position, and zone triggers run
		// last, once the map is fully set up.
		this.setupHero(this.stage);
		this.centerCamera();
		this.initEntities();

		try {
			this.textStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.textStream = null;
	}

	/**
	 * Opens the resource /text/ followed by the id, e.g. /text/12 for id 12; the caller owns the
	 * stream and must close it.
	 */
	public final DataInputStream openText(int textId) {
		return new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text/").append(textId).toString()));
	}

	private void setupHero(StageMap stage) {
		// Base and current speed both start at the saved value, and the hero is placed at the same
		// config coordinates it claims as its tile before its facing is set.
		this.hero = new Hero(stage, config.heroImage);
		hero.setFrame(config.heroFacing);
		hero.baseSpeed = config.heroSpeed;
		hero.speed = config.heroSpeed;
		hero.thinkTimer = config.heroThinkTimer;
		hero.placeAt(config.heroX, config.heroY);
		hero.occupyTile(config.heroX, config.heroY);
		hero.setFacing(config.heroFacing);
	}

	private void loadSpeakImages() {
		this.speakWait = TitleScreen.loadImage("/images/system/speak_wait.png");
		Image frame = TitleScreen.loadImage("/images/system/speak_frame.png");
		// The frame image is cut into three equal-width, full-height frames, e.g. a 90x30 image
		// gives three 30x30 frames.
		this.speakFrame = new Sprite(frame, frame.getWidth() / 3, frame.getHeight());
	}

	public final void renderFrame() {
		// Each frame is cleared to black, painted and pushed to the display, in that order.
		TitleScreen.fillScreen(graphics, 0);
		paintScene();
		flushCanvas();
	}

	public final void paintScene() {
		// Painting order sets the stacking: map, player sprite, overlay, layer manager, weather,
		// raw effect pixels, and finally the bottom strip, which is cleared last so nothing is
		// left drawn over it.
		stage.paint(graphics, cameraX, cameraY);
		paintPlayerSprite();
		if(overlay != null) {
			overlay.paint(graphics);
		}

		if(layers != null) {
			layers.paint(graphics, layerX, layerY);
		}

		// The weather area is the screen offset plus the whole map size, and particles are placed
		// with the camera offset, so they live in map coordinates and scroll with the map;
		// bgOffset is the particle count.
		drawEffects(TitleScreen.offsetX, TitleScreen.offsetY, stage.pixelWidth, stage.pixelHeight, bgOffset, graphics, cameraX, cameraY, true);
		if(effectData != null) {
			Action.drawPixels(graphics, effectData);
		}

		TitleScreen.clearBottomArea(graphics);
	}

	private void paintPlayerSprite() {
		if(playerSprite != null) {
			if(animating && frameDurations != null) {
				playerSprite.setPosition(spriteOffsetX + cameraX, spriteOffsetY + cameraY);
				playerSprite.paint(graphics);
				// frameTimer counts paints, not milliseconds. With a duration of 300 the limit is
				// 10, so the timer runs from 0 to 11 and the frame advances on the 12th paint.
				if(frameDurations[playerSprite.getFrame()] / 30 < frameTimer) {
					frameTimer = 0;
					playerSprite.nextFrame();
					return;
				}

				++frameTimer;
			} else {
				playerSprite.setPosition(spriteOffsetX + cameraX, spriteOffsetY + cameraY);
				playerSprite.paint(graphics);
			}

		}
	}

	public final void centerCamera() {
		clampCameraY();
		clampCameraX();
	}

	public final void clampCameraY() {
		// Centers the hero with a 16-pixel offset, then limits the camera: Math.min stops space
		// showing above the map and Math.max stops it below. E.g. screen 208 high and map 480
		// high: a hero at y 400 gives 104-400-16 = -312, clamped to 208-480 = -272. On a map
		// shorter than the screen the Math.max bound is positive and wins, so the map is drawn at
		// that positive offset.
		this.cameraY = TitleScreen.screenHeight / 2 - this.hero.getY() - 16;
		this.cameraY = Math.min(this.cameraY, 0);
		this.cameraY = Math.max(this.cameraY, TitleScreen.screenHeight - this.stage.pixelHeight);
	}

	public final void clampCameraX() {
		// Same rule on the x axis, using screenWidth and the map's pixel width.
		this.cameraX = TitleScreen.screenWidth / 2 - this.hero.getX() - 16;
		this.cameraX = Math.min(this.cameraX, 0);
		this.cameraX = Math.max(this.cameraX, TitleScreen.screenWidth - this.stage.pixelWidth);
	}

	public final void gameLoop() {
		StageMap.playSound();
		long startTime = 0L;
		long endTime = 0L;
		long elapsed = 0L;

		while(this.running) {
			startTime = System.currentTimeMillis();
			// Each tick renders first, then handles one key, then runs the zone triggers with
			// true.
			this.renderFrame();
			this.processInput();
			this.tickEntities();

			// Triggers may set redrawRequested to get more trigger passes in the same tick without
			// a repaint; the loop stops early if one of them clears running.
			while(this.running && this.redrawRequested) {
				this.redrawRequested = false;
				this.tickEntities();
			}

			endTime = System.currentTimeMillis();
			// Frames aim at 66 ms: a 20 ms frame sleeps 46 and stores 46 in frameMs, while an 80
			// ms frame does not sleep and stores 80.
			if((elapsed = endTime - startTime) < 66L) {
				this.frameMs = (int)(66L - elapsed);
				TitleScreen.sleepMillis(this.frameMs);
			} else {
				this.frameMs = (int)elapsed;
			}
		}

		// Once running is false, channel 5 is stopped and the thread waits two seconds before
		// returning.
		Action.stopChannel(5);
		TitleScreen.sleepMillis(2000);
	}

	private void processInput() {
		if(active) {
			// A key is polled on every active tick but acted on only when no step is in progress;
			// while a movement flag is set that step continues, and each continuing step tries to
			// start a battle.
			int key = this.pollKey();
			if(hero.movingUp) {
				hero.moveUp();
				hero.tryStartBattle();
			} else if(hero.movingDown) {
				hero.moveDown();
				hero.tryStartBattle();
			} else if(hero.movingLeft) {
				hero.moveLeft();
				hero.tryStartBattle();
			} else if(hero.movingRight) {
				hero.moveRight();
				hero.tryStartBattle();
			} else {
				hero.actionPressed = false;
				if(key == -1) {
					hero.moveUp();
				} else if(key == -2) {
					hero.moveDown();
				} else if(key == -3) {
					hero.moveLeft();
				} else if(key == -4) {
					hero.moveRight();
				} else if(key == -5) {
					hero.pressAction();
				} else if(key == -6) {
					this.runMenuLoop();
				} else if(key == -7) {
					if(this.canRestart) {
						this.runSubScreen();
					}

				} else {
					hero.showAltFrame();
				}
			}
		}
	}

	private void runMenuLoop() {
		// Blocks the game loop until handleMenuKey sets menuDone, starting on the first page at
		// the top. Each pass draws the panel and menu, handles one key, waits 80 ms and refreshes.
		// The icon indexes are 1 and 2 while the menu is open and 4 and 3 afterwards.
		this.menuDone = false;
		this.menuIndex = 0;
		this.scrollPos = 0;
		this.scrollTick = 0;
		GameCanvas.iconIndex[0] = 1;
		GameCanvas.iconIndex[1] = 2;

		while(!this.menuDone) {
			TitleScreen.drawPanel(ScreenLayout.offsetX, ScreenLayout.offsetY, this.graphics);
			this.drawMenu();
			this.handleMenuKey();

			try {
				Thread.sleep(80L);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.canvas.refresh();
		}

		GameCanvas.iconIndex[0] = 4;
		GameCanvas.iconIndex[1] = 3;
	}

	private void waitForKey() {
		// Shows Menu.texts[18] centered in a black band two font lines tall at mid-screen, and
		// repeats every 80 ms until key -5 or 53 (the MIDP number key 5) is read.
		int done = 0;

		while(done == 0) {
			int boxY = TitleScreen.screenHeight - this.graphics.getFont().getHeight() * 2 >> 1;
			this.graphics.setColor(0);
			this.graphics.fillRect(0, boxY, TitleScreen.screenWidth, this.graphics.getFont().getHeight() * 2);
			int textY = boxY + this.graphics.getFont().getHeight() / 2;
			this.graphics.setColor(16777215);
			this.graphics.drawString(Menu.texts[18], TitleScreen.screenWidth - this.graphics.getFont().stringWidth(Menu.texts[18]) >> 1, textY, 0);

			try {
				Thread.sleep(80L);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.canvas.refresh();
			int key;
			if((key = canvas.pollKey()) != -5 && key != 53) {
				continue;
			}

			done = 1;
		}

	}

	private void handleMenuKey() {
		// Key -7 closes the menu; -6, -5 and 53 open the selected page's action; -2 or 56 and -1
		// or 50 (number keys 8 and 2) move down and up, wrap around the page count and restart the
		// scroll.
		switch(this.pollKey()) {
		case -7:
			this.menuDone = true;
			break;
		case -6:
		case -5:
		case 53:
			Menu menu = new Menu(this.graphics, this.canvas);
			switch(this.menuIndex) {
			case 0:
				// Page 0 opens menu mode 1 as soon as it finds a role whose maxHp is below
				// calcAttack(0); if no role qualifies, only the prompt of waitForKey is shown.
				for(int index = 0; index < RPGMIDlet.instance.roleManger.roles.size(); ++index) {
					Role role;
					if((role = (Role)RPGMIDlet.instance.roleManger.roles.elementAt(index)).maxHp < role.calcAttack(0)) {
						menu.setMode(1);
						menu.show();
						return;
					}
				}

				this.waitForKey();
				return;
			case 1:
				menu.setMode(2);
				menu.show();
				return;
			case 2:
				menu.setMode(3);
				menu.show();
				break;
			default:
				break;
			}

			return;
		case -2:
		case 56:
			// With three pages, moving down from index 2 goes to 0 and moving up from 0 goes to 2.
			if(this.menuIndex < this.menuPages.length - 1) {
				++this.menuIndex;
			} else {
				this.menuIndex = 0;
			}

			this.scrollTick = 0;
			this.scrollPos = 0;
			return;
		case -1:
		case 50:
			if(this.menuIndex > 0) {
				--this.menuIndex;
			} else {
				this.menuIndex = this.menuPages.length - 1;
			}

			this.scrollTick = 0;
			this.scrollPos = 0;
			return;
		default:
			break;
		}
	}

	private void drawMenu() {
		int y = ScreenLayout.offsetY + 5;
		int x = ScreenLayout.offsetX + 5;
		this.graphics.setColor(6576726);
		this.graphics.fillRect(x, y, 190, TitleScreen.font.getHeight() + 2);
		this.graphics.setColor(16777215);
		// Label 0 is the title, centered across the whole screen width rather than inside the
		// 190-wide bar.
		this.graphics.drawString(this.menuLabels[0], TitleScreen.screenWidth - TitleScreen.font.stringWidth(this.menuLabels[0]) >> 1, y + 1, 0);
		// Worked layout with a 12-pixel font: the title bar is 14 high at offsetY+5, the row box
		// starts at offsetY+21 and is 40 high, labels are drawn from offsetY+23, and the page area
		// starts at offsetY+63 with height 220-63-7 = 150, showing 12 lines.
		int rowY = y + (TitleScreen.font.getHeight() + 4);
		int labelsHeight = (this.menuLabels.length - 1) * TitleScreen.font.getHeight() + 4;
		this.graphics.setColor(6576726);
		this.graphics.fillRect(x, rowY, 190, labelsHeight);
		rowY += 2;

		for(int index = 1; index < this.menuLabels.length; ++index) {
			// Label i is highlighted when menuIndex is i-1, which ties labels 1 to 3 to pages 0 to
			// 2.
			if(this.menuIndex == index - 1) {
				this.graphics.setColor(6110000);
				this.graphics.fillRect(x, rowY, 190, TitleScreen.font.getHeight());
				this.graphics.setColor(16773497);
			} else {
				this.graphics.setColor(16777215);
			}

			this.graphics.drawString(this.menuLabels[index], TitleScreen.screenWidth - TitleScreen.font.stringWidth(this.menuLabels[index]) >> 1, rowY, 0);
			rowY += TitleScreen.font.getHeight();
		}

		rowY += 4;
		int pageHeight = 220 - (rowY - ScreenLayout.offsetY) - 7;
		this.graphics.setColor(6576726);
		this.graphics.fillRect(x, rowY, 190, pageHeight);
		// The clip keeps scrolled page lines from being drawn outside the page area, over the
		// labels.
		this.graphics.setClip(x, rowY, 200, pageHeight);
		int visibleLines = pageHeight / TitleScreen.font.getHeight();
		this.graphics.setColor(16777215);

		for(int line = 0; line < this.menuPages[this.menuIndex].length; ++line) {
			this.graphics.drawString(this.menuPages[this.menuIndex][line], x + 2, rowY - this.scrollPos, 0);
			rowY += TitleScreen.font.getHeight();
		}

		if(this.menuPages[this.menuIndex].length > visibleLines) {
			// A page scrolls only when it has more lines than fit: 2 pixels per frame up to (lines
			// - visible) * fontHeight + 10, then it holds 20 frames and jumps back to the top.
			// E.g. 15 lines with 12 visible at 12 pixels scroll to 46 in 23 frames.
			int maxScroll = (this.menuPages[this.menuIndex].length - visibleLines) * TitleScreen.font.getHeight() + 10;
			if(this.scrollPos < maxScroll) {
				this.scrollPos += 2;
			} else {
				++this.scrollTick;
				if(this.scrollTick >= 20) {
					this.scrollPos = 0;
					this.scrollTick = 0;
				}
			}
		}

		// Restoring the full-screen clip keeps later drawing from being cut off.
		this.graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
	}

	private void runSubScreen() {
		// Runs the ArrowAssets screen to completion with key state cleared before and after,
		// restores icons 4 and 3, fires its encounter if it left one, then clears the pack's
		// records and cache.
		ArrowAssets screen = new ArrowAssets(this.canvas, this.graphics);
		this.resetCanvas();
		screen.runLoop();
		GameCanvas.iconIndex[0] = 4;
		GameCanvas.iconIndex[1] = 3;
		if(screen.encounter != null) {
			screen.encounter.fire();
		}

		this.resetCanvas();
		RPGMIDlet.instance.pack.records.clear();
		RPGMIDlet.instance.pack.cache.clear();
		System.gc();
	}

	public final void initEntities() {
		// Runs every zone's triggers once with false when a stage is loaded, while tickEntities
		// runs them with true on each game tick.
		for(int index = 0; index < this.stage.sections.size(); ++index) {
			((Zone)this.stage.sections.elementAt(index)).runTriggers(false);
		}

	}

	private void tickEntities() {
		for(int index = 0; index < this.stage.sections.size(); ++index) {
			((Zone)this.stage.sections.elementAt(index)).runTriggers(true);
		}

	}

	public final void showGameOver() {
		// Swaps the music for over.mid, loads a strip of 16x16 frames and 15 particles, then
		// redraws every 300 ms until a key gives a nonzero code; finishTitle(true) then stops the
		// game loop without asking.
		Image image = null;
		StageMap.fadeOutSound(false, 0);
		StageMap.playSoundFile("/sound/system/", "over.mid", -1);

		try {
			image = Image.createImage("/images/system/title_gold.png");
			this.titleSprite = new Sprite(image, 16, 16);
			this.allocSprites(15);
			image = Image.createImage("/images/system/over.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.resetCanvas();

		while(instance.pollKey() == 0) {
			TitleScreen.fillScreen(this.graphics, 0);
			// The image is centered in a 176x200 area shifted by the screen offset, e.g. a 120x80
			// image lands at the offset plus (28, 60).
			this.graphics.drawImage(image, (176 - image.getWidth()) / 2 + TitleScreen.offsetX, (200 - image.getHeight()) / 2 + TitleScreen.offsetY, 0);
			this.animateDrops(0, 0, 176, 200, 15, TitleScreen.offsetX, TitleScreen.offsetY);
			flushCanvas();

			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
		}

		this.finishTitle(true);
	}

	private void allocSprites(int count) {
		// Gives each particle a velocity and speed of 1 to 3, a frame of 0 to 4, a Sprite
		// transform of 0 to 7 and a y of 0 to 199; x uses nextInt() % 176 without abs, so it spans
		// -175 to 175 before the screen offset is added.
		this.speeds = new int[count];
		this.velocities = new int[count];
		this.xPositions = new int[count];
		this.yPositions = new int[count];
		this.frames = new int[count];
		this.transforms = new int[count];

		for(int index = 0; index < count; ++index) {
			this.velocities[index] = Math.abs(Actor.random.nextInt() % 3) + 1;
			this.speeds[index] = Math.abs(Actor.random.nextInt() % 3) + 1;
			this.xPositions[index] = Actor.random.nextInt() % 176 + TitleScreen.offsetX;
			this.yPositions[index] = Math.abs(Actor.random.nextInt() % 200);
			this.frames[index] = Math.abs(Actor.random.nextInt() % 5);
			this.transforms[index] = Math.abs(Actor.random.nextInt() % 8);
		}

	}

	private void animateDrops(int areaX, int areaY, int areaWidth, int areaHeight, int count, int offsetX, int offsetY) {
		// Each particle moves down by its speed and right by its velocity; once x passes areaWidth
		// it gets a new random position, new step sizes and a new frame.
		for(int index = 0; index < count; ++index) {
			this.yPositions[index] += this.speeds[index];
			this.xPositions[index] += this.velocities[index];
			if(this.xPositions[index] > areaWidth) {
				this.xPositions[index] = Actor.random.nextInt() % areaWidth + areaX;
				this.yPositions[index] = Actor.random.nextInt() % areaHeight + areaY;
				this.velocities[index] = Math.abs(Actor.random.nextInt() % 3) + 1;
				this.speeds[index] = Math.abs(Actor.random.nextInt() % 3) + 1;
				this.frames[index] = Math.abs(Actor.random.nextInt() % 5);
			}

			// A roll of 0 to 199 changes the transform only on rolls 0 to 7, a 1-in-25 chance per
			// particle per frame; rolls 1, 2 and 3 also add that amount to both step sizes, so a
			// particle only speeds up until it respawns.
			switch(Math.abs(Actor.random.nextInt() % 200)) {
			case 0:
				this.transforms[index] = 0;
				break;
			case 1:
				this.transforms[index] = 1;
				++this.velocities[index];
				++this.speeds[index];
				break;
			case 2:
				this.transforms[index] = 2;
				this.velocities[index] += 2;
				this.speeds[index] += 2;
				break;
			case 3:
				this.transforms[index] = 3;
				this.velocities[index] += 3;
				this.speeds[index] += 3;
				break;
			case 4:
				this.transforms[index] = 4;
				break;
			case 5:
				this.transforms[index] = 5;
				break;
			case 6:
				this.transforms[index] = 6;
				break;
			case 7:
				this.transforms[index] = 7;
				break;
			default:
				break;
			}

			this.titleSprite.setTransform(this.transforms[index]);
			this.titleSprite.setPosition(this.xPositions[index] + offsetX, this.yPositions[index] + offsetY);
			this.titleSprite.setFrame(this.frames[index]);
			this.titleSprite.paint(this.graphics);
		}
	}

	public final void finishTitle(boolean force) {
		// Without force a yes/no question is asked: No keeps running true and sets icons 0 and 3,
		// while Yes or force clears running, which ends gameLoop, and sets icons 1 and 0.
		GameCanvas.iconIndex[0] = 0;
		GameCanvas.iconIndex[1] = 0;
		if(!force && !this.confirmDialog(Labels.getText32())) {
			GameCanvas.iconIndex[0] = 0;
			GameCanvas.iconIndex[1] = 3;
			return;
		}

		this.running = false;
		GameCanvas.iconIndex[0] = 1;
		GameCanvas.iconIndex[1] = 0;
	}

	public final void releaseResources() {
		// Drops the stage, effect and particle state and empties the image cache; mode 0 makes
		// drawEffects draw nothing until a mode is set again.
		this.stage = null;
		this.effectData = null;
		this.overlay = null;
		this.layers = null;
		this.playerSprite = null;
		this.frameDurations = null;
		this.imageCache.clear();
		this.mode = 0;
		instance.effectSprite = null;
		instance.dropSprite = null;
		instance.frames = null;
		instance.velocities = null;
		instance.speeds = null;
		instance.xPositions = null;
		instance.yPositions = null;
		System.gc();
	}

	private void drawEffects(int areaX, int areaY, int areaWidth, int areaHeight, int count, Graphics g, int offsetX, int offsetY, boolean enabled) {
		// Dispatches on mode; before a nonzero mode is set, the particle arrays must hold at least
		// count entries, and effectSprite (sparkles) or dropSprite (rain, snow) must be set.
		switch(this.mode) {
		case 1:
			this.drawSparkles(areaX, areaY, areaWidth, areaHeight, count, g, offsetX, offsetY);
			return;
		case 2:
			this.drawRain(areaX, areaY, areaWidth, areaHeight, count, g, offsetX, offsetY);
			return;
		case 3:
			this.drawSnow(areaX, areaY, areaWidth, areaHeight, count, g, offsetX, offsetY);
			break;
		default:
			break;
		}
	}

	private void drawRain(int areaX, int areaY, int areaWidth, int areaHeight, int count, Graphics g, int offsetX, int offsetY) {
		// Each drop falls by its own velocity, but all drift left by speeds[0]. A drop that passes
		// the bottom of the area respawns at a random y inside it, with velocity dropSpeed and a
		// frame of 0 to 2, at x = nextInt() % areaWidth + areaX, so it can start up to one area
		// width left of areaX.
		for(int index = 0; index < count; ++index) {
			this.yPositions[index] += this.velocities[index];
			this.xPositions[index] -= this.speeds[0];
			if(this.yPositions[index] > areaHeight + areaY) {
				this.xPositions[index] = Actor.random.nextInt() % areaWidth + areaX;
				this.yPositions[index] = Math.abs(Actor.random.nextInt() % areaHeight) + areaY;
				this.velocities[index] = this.dropSpeed;
				this.frames[index] = Math.abs(Actor.random.nextInt() % 3);
			}

			this.dropSprite.setPosition(this.xPositions[index] + offsetX, this.yPositions[index] + offsetY);
			this.dropSprite.setFrame(this.frames[index]);
			this.dropSprite.paint(g);
		}

	}

	private void drawSnow(int areaX, int areaY, int areaWidth, int areaHeight, int count, Graphics g, int offsetX, int offsetY) {
		// Works like drawRain, but respawned flakes get an extra areaWidth / 2 on x, which shifts
		// their range right; e.g. a 320-wide area gives areaX - 159 to areaX + 479.
		for(int index = 0; index < count; ++index) {
			this.yPositions[index] += this.velocities[index];
			this.xPositions[index] -= this.speeds[0];
			if(this.yPositions[index] > areaHeight + areaY) {
				this.xPositions[index] = Actor.random.nextInt() % areaWidth + areaX + areaWidth / 2;
				this.yPositions[index] = Math.abs(Actor.random.nextInt() % areaHeight) + areaY;
				this.velocities[index] = this.dropSpeed;
				this.frames[index] = Math.abs(Actor.random.nextInt() % 3);
			}

			this.dropSprite.setPosition(this.xPositions[index] + offsetX, this.yPositions[index] + offsetY);
			this.dropSprite.setFrame(this.frames[index]);
			this.dropSprite.paint(g);
			// nextInt()%10000 is 0 roughly once per 10000 calls. When it is, the background row is
			// drawn on every line (scan length 0, as in Action.drawPixels) over at most 176x200.
			if(Actor.random.nextInt() % 10000 == 0) {
				g.drawRGB(this.backgroundPixels, 0, 0, areaX + TitleScreen.offsetX, areaY + TitleScreen.offsetY, Math.min(areaWidth, 176), Math.min(areaHeight, 200), true);
			}
		}

	}

	private void drawSparkles(int areaX, int areaY, int areaWidth, int areaHeight, int count, Graphics g, int offsetX, int offsetY) {
		// Sparkles fall by their velocity and sway by the sine of their phase in speeds; one that
		// passes the bottom restarts at areaY with velocity 1 to 3, a frame of 0 to 2 and phase
		// nextInt() % 20, which lies in -19 to 19.
		for(int index = 0; index < count; ++index) {
			this.yPositions[index] += this.velocities[index];
			if(this.yPositions[index] > areaHeight + areaY) {
				this.xPositions[index] = Actor.random.nextInt() % areaWidth + areaX;
				this.yPositions[index] = areaY;
				this.velocities[index] = Math.abs(Actor.random.nextInt() % 3) + 1;
				this.speeds[index] = Actor.random.nextInt() % 20;
				this.frames[index] = Math.abs(Actor.random.nextInt() % 3);
			}

			// The phase rises by one per frame and wraps at the table length; a negative phase
			// stays negative and climbs toward zero.
			this.speeds[index] = ++this.speeds[index] % sineTable.length;
			// horizontal sway: sine * 5 / 10000, rounded
			int sway;
			// Negative phases read the table at the negated index and flip the sign, as sin(-n) =
			// -sin(n). Trace: 9893 gives 49465, remainder 9465, so sway 5; 8414 gives 42070,
			// remainder 2070, so sway 4. A negative product leaves a negative remainder, so it is
			// cut toward zero, e.g. -8414 gives -4.
			if(this.speeds[index] < 0) {
				int sine;
				int scaled;
				if((scaled = (sine = -sineTable[-this.speeds[index]]) * 5) % 10000 >= 5000) {
					sway = scaled / 10000 - 1;
				} else {
					sway = scaled / 10000;
				}
			} else {
				int sine;
				int scaled;
				if((scaled = (sine = sineTable[Math.abs(this.speeds[index])]) * 5) % 10000 >= 5000) {
					sway = scaled / 10000 + 1;
				} else {
					sway = scaled / 10000;
				}
			}

			this.effectSprite.setPosition(this.xPositions[index] + sway + offsetX, this.yPositions[index] + offsetY);
			this.effectSprite.setFrame(this.frames[index]);
			this.effectSprite.paint(g);
		}

	}

	public final void resetCanvas() {
		// Delegates to TitleScreen.clearKeyState for this canvas; runSubScreen and showGameOver
		// call it around their own screens.
		TitleScreen.clearKeyState(this.canvas);
	}

	public final int pollKey() {
		return this.canvas.pollKey();
	}

	public final Image loadImage(String path) {
		Image image;
		// Each path is decoded only on its first request; after that the cached Image from the
		// shared controller's cache is returned until releaseResources empties it.
		if((image = (Image)instance.imageCache.get(path)) == null) {
			image = this.decodeImage(path);
			instance.imageCache.put(path, image);
		}

		return image;
	}

	private Image decodeImage(String path) {
		// The stream is closed in finally whether decoding succeeds or fails; an IOException while
		// decoding prints the path and returns null.
		InputStream stream = this.getClass().getResourceAsStream(path);

		try {
			return Image.createImage(stream);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("載入圖片").append(path).append("錯誤").toString());
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	private static byte[] buildSaveData() {
		// Packs the hero's image name, stage id, tile position, current frame narrowed to a byte,
		// base speed and think timer, plus StageMap.eventMusic, into the bytes given to the shop
		// dialog.
		SaveEncoder encoder = new SaveEncoder(instance.hero.imageName, instance.stage.stageId, instance.hero.tileX, instance.hero.tileY, (byte)instance.hero.getFrame(), instance.hero.baseSpeed, instance.hero.thinkTimer, StageMap.eventMusic);
		return encoder.encode();
	}

	public final void flushCanvas() {
		this.canvas.refresh();
	}

	public final void openShop() {
		(new DialogScreen(this.canvas, this.graphics)).open(this.config, buildSaveData(), false, true);
	}

	private boolean confirmDialog(String message) {
		// Key state is cleared first and the choice starts on No. Each 200 ms pass draws the
		// message and both options in white, redraws the chosen one in red and reads a key: -3
		// picks Yes, -4 picks No, -5 returns the choice. The message is centered by length times
		// charWidth, e.g. 10 characters of width 12 on a 176-wide screen start at x 28.
		TitleScreen.clearKeyState(this.canvas);
		boolean yesSelected = false;
		int messageX = (TitleScreen.screenWidth - message.length() * TitleScreen.charWidth) / 2;
		int messageY = (TitleScreen.screenHeight - TitleScreen.lineHeight) / 2;
		int yesX = TitleScreen.screenWidth / 2 - TitleScreen.charWidth;
		int noX = TitleScreen.screenWidth / 2 + TitleScreen.charWidth;
		int optionY = messageY + TitleScreen.lineHeight;

		while(true) {
			TitleScreen.fillScreen(this.graphics, 0);
			this.graphics.setColor(16777215);
			this.graphics.drawString(message, messageX, messageY, 0);
			this.graphics.drawString(Labels.getYesText(), yesX, optionY, 0);
			this.graphics.drawString(Labels.getNoText(), noX, optionY, 0);
			if(yesSelected) {
				this.graphics.setColor(255, 0, 0);
				this.graphics.drawString(Labels.getYesText(), yesX, optionY, 0);
			} else {
				this.graphics.setColor(255, 0, 0);
				this.graphics.drawString(Labels.getNoText(), noX, optionY, 0);
			}

			this.canvas.refresh();
			switch(instance.pollKey()) {
			case -5:
				return yesSelected;
			case -4:
				yesSelected = false;
				break;
			case -3:
				yesSelected = true;
				break;
			default:
				break;
			}

			TitleScreen.sleepMillis(200);
		}
	}

	static {
		// Entry n is sin(n) for whole radians n, so neighbouring entries are about 57 degrees
		// apart; because drawSparkles steps one entry per frame, the sway it produces is irregular
		// rather than smooth.
		sineTable = new int[]{0, 8414, 9092, 1411, -7568, -9589, -2794, 6569, 9893, 4121, -5440, -9999, -5365, 4201, 9906, 6502, -2879, -9613, -7509, 1498, 9129, 8366, -88, -8462, -9055, -1323, 7625, 9563, 2709, -6636, -9880, -4040, 5514, 9999, 5290, -4281, -9917, -6435, 2963, 9637, 7451, -1586, -9165, -8317, 177, 8509, 9017, 1235, -7682, -9537, -2623, 6702, 9866, 3959, -5587, -9997, -5215, 4361, 9928, 6367, -3048, -9661, -7391, 1673, 9200, 8268, -265, -8555, -8979, -1147, 7738, 9510, 2538, -6767, -9851, -3877, 5661, 9995, 5139, -4441, -9938, -6298, 3132, 9683, 7331, -1760, -9234, -8218, 353, 8600, 8939, 1059, -7794, -9482, -2452, 6832, 9835, 3796, -5733, -9992, -5063, 4520, 9948, 6229, -3216, -9705, -7271, 1847, 9268, 8167, -442, -8645, -8899, -971, 7849, 9454, 2366, -6896, -9819, -3714, 5806, 9988, 4987, -4599, -9956, -6160, 3299, 9726, 7210, -1934, -9301, -8116, 530, 8689, 8859, 883, -7904, -9425, -2280, 6960, 9802, 3631, -5877, -9983, -4910, 4677, 9964, 6090, -3383, -9746, -7148, 2021, 9333, 8064, -619, -8733, -8817, -795, 7958, 9395, 2194, -7024, -9784, -3549, 5949, 9977, 4832, -4755, -9971, -6019, 3466, 9765, 7086, -2108, -9364, -8011, 707, 8775, 8775, 707, -8011, -9364, -2107, 7086, 9765, 3466, -6020, -9971, -4755, 4833, 9977, 5949, -3549, -9784, -7023, 2194, 9395, 7958, -795, -8817, -8732, -618, 8064, 9333, 2021, -7148, -9746, -3383, 6090, 9964, 4677, -4910, -9983, -5877, 3631, 9802, 6960, -2280, -9425, -7904, 883, 8859, 8689, 530, -8116, -9300, -1934, 7210, 9726, 3299, -6160, -9956, -4598, 4987, 9988, 5805, -3714, -9819, -6896, 2366, 9454, 7849, -972, -8900, -8645, -442, 8167, 9268, 1847, -7271, -9705, -3215, 6230, 9948, 4519, -5063, -9992, -5733, 3796, 9835, 6832, -2452, -9482, -7794, 1060, 8940, 8600, 353, -8218, -9234, -1760, 7332, 9683, 3132, -6299, -9938, -4440, 5140, 9995, 5660, -3878, -9851, -6767, 2538, 9510, 7738, -1148, -8979, -8555, -265, 8268, 9200, 1673, -7392, -9661, -3047, 6367, 9928, 4361, -5215, -9997, -5587, 3959, 9866, 6702, -2624, -9537, -7682, 1236, 9018, 8508, 176, -8317, -9165, -1585, 7451, 9637, 2963, -6435, -9917, -4281, 5291, 9999, 5514, -4040, -9880, -6636, 2709, 9563, 7625, -1323, -9055, -8462, -88, 8366, 9129, 1498, -7510, -9613, -2878, 6503};
	}
}
