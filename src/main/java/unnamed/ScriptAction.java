/*
 * Reads one scripted event step from a data stream and carries it out against shared game state.
 * The constructor reads a type-specific sequence of operands into a small set of generic fields,
 * and each instance method reads those fields as the operands of one effect, so a method's fields
 * only make sense after the constructor has read the same type's layout. The effects change state
 * held in singletons such as GameController.instance, RPGMIDlet.instance, StageMap and
 * TitleScreen: counters, switches, zone flags, roles, inventory, weather arrays, overlay sprites
 * and sound. Many methods draw, flush and sleep in loops, and several wait for keys, so they block
 * the calling thread until their animation or dialog ends.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class ScriptAction extends Action
{
	/**
	 * Generic integer operands filled in stream order; their meaning depends on the method that
	 * reads them, e.g. iAttr1 is a role index in applyRoleFlag but a length in milliseconds in
	 * vibrateDevice.
	 */
	public int iAttr1;
	public int iAttr2;
	public int iAttr3;
	public int iAttr4;
	public int iAttr5;
	/**
	 * Only the type 27 layout reads this field; scrollImage uses it as the sleep in milliseconds
	 * between one-pixel moves.
	 */
	public int stepDelay;
	public boolean enabledFlag;
	/**
	 * Stays null unless the type's layout contains a UTF string, which is why playSound and
	 * changeSpriteImage test it for null.
	 */
	public String strAttr;

	/**
	 * Each readInt consumes four big-endian bytes, readBoolean one byte and readUTF a two-byte
	 * length plus the string, so fields must be read in exactly this order per type to stay
	 * aligned with the stream and leave it positioned after this action's operands.
	 */
	public ScriptAction(DataInputStream dis, byte type) {
		// type is set before any read so it holds even when reading fails.
		this.type = type;
		try {
			switch (type) {
			case 4:
				strAttr = dis.readUTF();
				break;
			case 5:
				enabledFlag = dis.readBoolean();
				iAttr1 = dis.readInt();
				break;
			case 6:
				iAttr1 = dis.readInt();
				enabledFlag = dis.readBoolean();
				break;
			case 7:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				iAttr4 = dis.readInt();
				iAttr5 = dis.readInt();
				break;
			case 8:
				iAttr1 = dis.readInt();
				enabledFlag = dis.readBoolean();
				break;
			case 12:
				iAttr1 = dis.readInt();
				strAttr = dis.readUTF();
				break;
			case 14:
				iAttr1 = dis.readInt();
				strAttr = dis.readUTF();
				iAttr2 = dis.readInt();
				break;
			case 15:
				iAttr1 = dis.readInt();
				enabledFlag = dis.readBoolean();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				break;
			case 16:
				enabledFlag = dis.readBoolean();
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				break;
			case 17:
				strAttr = dis.readUTF();
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				break;
			case 18:
				iAttr1 = dis.readInt();
				break;
			case 20:
				enabledFlag = dis.readBoolean();
				break;
			case 21:
				iAttr1 = dis.readInt();
				break;
			case 22:
				iAttr1 = dis.readInt();
				break;
			case 23:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				break;
			case 24:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				break;
			case 25:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				iAttr4 = dis.readInt();
				iAttr5 = dis.readInt();
				break;
			case 26:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				iAttr4 = dis.readInt();
				iAttr5 = dis.readInt();
				break;
			case 27:
				strAttr = dis.readUTF();
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				iAttr3 = dis.readInt();
				iAttr4 = dis.readInt();
				iAttr5 = dis.readInt();
				stepDelay = dis.readInt();
				break;
			case 30:
				strAttr = dis.readUTF();
				iAttr1 = dis.readInt();
				break;
			case 34:
				enabledFlag = dis.readBoolean();
				iAttr1 = dis.readInt();
				break;
			case 35:
				iAttr1 = dis.readInt();
				enabledFlag = dis.readBoolean();
				break;
			case 36:
				break;
			case 39:
				enabledFlag = dis.readBoolean();
				break;
			case 41:
				enabledFlag = dis.readBoolean();
				break;
			case 42:
				iAttr1 = dis.readInt();
				iAttr2 = dis.readInt();
				break;
			case 44:
				iAttr1 = dis.readInt();
				break;
			case 45:
				iAttr1 = dis.readInt();
				return;
			case 46:
				strAttr = dis.readUTF();
				break;
			// Types without a case, like type 36, read nothing and leave every field at its
			// default of 0, false or null.
			default:
				return;
			}
		} catch (Exception ex) {
			// A failed read is printed and swallowed, so fields read before the failure keep their
			// values and the rest keep their defaults.
			ex.printStackTrace();
		}
	}

	/**
	 * enabledFlag picks enable or disable for the role whose index is iAttr1 in roleManger.
	 */
	public final void applyRoleFlag() {
		boolean b = this.enabledFlag;
		int index = this.iAttr1;
		if (b) {
			RPGMIDlet.instance.roleManger.enableRole(index);
			return;
		}
		RPGMIDlet.instance.roleManger.disableRole(index);
	}

	/**
	 * Recomputes, in vector order, each role's maxHp from calcAttack(0) and maxMp from calcMaxMp.
	 */
	public static void refreshRoles() {
		for (int i = 0; i < RPGMIDlet.instance.roleManger.roles.size(); i++) {
			Role role = (Role) RPGMIDlet.instance.roleManger.roles.elementAt(i);
			role.maxHp = role.calcAttack(0);
			role.maxMp = role.calcMaxMp();
		}
	}

	/**
	 * Drops the player sprite together with its frame timer and durations, and stops its
	 * animation.
	 */
	public static void resetGame() {
		GameController.instance.playerSprite = null;
		GameController.instance.frameTimer = 0;
		GameController.instance.frameDurations = null;
		GameController.instance.animating = false;
	}

	/**
	 * Drops the pixel array that fadeScreen leaves in effectData.
	 */
	public static void clearOverlay() {
		GameController.instance.effectData = null;
	}

	/**
	 * iAttr1 is passed as a Sprite transform to the overlay made by createSprite; without an
	 * overlay nothing happens.
	 */
	public final void setSpriteTransform() {
		int type = this.iAttr1;
		if (GameController.instance.overlay != null)
			GameController.instance.overlay.setTransform(type);
	}

	/**
	 * Drops the LayerManager that scrollImage leaves in GameController.
	 */
	public static void clearLayers() {
		GameController.instance.layers = null;
	}

	public static void clearSprite() {
		GameController.instance.overlay = null;
	}

	/**
	 * Scrolls a tall image through a window of width by height at (iAttr4, iAttr5) relative to the
	 * screen offset. Each step moves the sprite one pixel and sleeps for stepDelay milliseconds.
	 */
	public final void scrollImage() {
		String path = this.strAttr;
		int direction = this.iAttr1;
		int width = this.iAttr2;
		int height = this.iAttr3;
		// The window position is relative to the screen offset, so the same script places the
		// window the same way on any screen size.
		int x = this.iAttr4 + TitleScreen.offsetX;
		int y = this.iAttr5 + TitleScreen.offsetY;

		Graphics g = GameController.instance.graphics;
		GameCanvas canvas = GameController.instance.canvas;

		// The new LayerManager and its layerX/layerY replace any earlier ones and stay in
		// GameController after this returns, until clearLayers drops them.
		GameController.instance.layers = new LayerManager();
		GameController.instance.layerY = y;
		GameController.instance.layerX = x;

		try {
			Image image2 = Image.createImage("/images/" + path);
			Sprite sprite2 = new Sprite(image2);
			GameController.instance.layers.append(sprite2);

			// Example: a 300-pixel-tall image in a 100-pixel window gives 200, so direction 0 runs
			// 200 one-pixel steps; an image no taller than the window gives 0 or less and neither
			// loop runs.
			int scrollRange = sprite2.getHeight() - height;

			// 繪製效果方格
			g.setColor(87, 31, 15);
			g.drawRect(x, y, width, height);
			g.setColor(226, 217, 186);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);

			switch (direction) {
			case 0:
				// 展示圖像
				GameController.instance.layers.setViewWindow(0, 0, width, height);
				// Direction 0 keeps the view window at the top and moves the sprite up from 0
				// until its y reaches -scrollRange, so the image scrolls from its top to its
				// bottom.
				while (sprite2.getY() > -scrollRange) {
					GameController.instance.layers.paint(GameController.instance.graphics, x,
							y);
					sprite2.move(0, -1);
					TitleScreen.sleepMillis(this.stepDelay);
					canvas.refresh();
				}
				break;
			// The view window starts at layer y scrollRange, so with the sprite at 0 the bottom of
			// the image shows first and each downward move reveals a higher row.
			case 1:
				// 展示圖像
				GameController.instance.layers.setViewWindow(0, scrollRange, width, height);
				// Direction 1 moves the sprite down from 0 until its y reaches scrollRange. Any other
				// direction only draws the frame.
				while (sprite2.getY() < scrollRange) {
					GameController.instance.layers.paint(GameController.instance.graphics, x,
							y);
					sprite2.move(0, 1);
					TitleScreen.sleepMillis(this.stepDelay);
					canvas.refresh();
				}
				break;
			}
		} catch (IOException ex) {
			// The image is loaded before anything is drawn, so on failure the screen is untouched,
			// but layers, layerX and layerY have already been replaced.
			System.out.println("捲動的圖有問題");
		}
	}

	public final void removeBackground() {
		int red = this.iAttr2;
		int green = this.iAttr3;
		int blue = this.iAttr4;
		int steps = this.iAttr5;
		// Division binds tighter than the shift, so alpha is (255 / steps) << 24; with steps 5
		// that is 51 << 24. A steps of 0 throws ArithmeticException.
		int alpha = 255 / steps << 24;
		int s = alpha | red << 16 | green << 8 | blue;
		fillPixels(GameController.instance.backgroundPixels, s);
		// Frame i repaints the scene and then stacks the translucent layer steps - i times; with
		// steps 5 frames carry 5, 4, 3, 2 and 1 layers, so the coloured cover thins out and the
		// scene appears.
		for (int i = 0; i < steps; i++) {
			GameController.instance.paintScene();
			for (int r = i; r < steps; r++) {
				drawPixels(GameController.instance.graphics,
						GameController.instance.backgroundPixels);
			}
			GameController.instance.flushCanvas();
			TitleScreen.sleepMillis(30);
		}
	}

	/**
	 * Darkens the screen toward a colour in steps without repainting the scene, then keeps the
	 * full-strength colour in effectData for later drawing, until clearOverlay drops it.
	 */
	public final void fadeScreen() {
		int alpha = this.iAttr1;
		int red = this.iAttr2;
		int green = this.iAttr3;
		int blue = this.iAttr4;
		int steps = this.iAttr5;
		int[] finalPixels = new int[GameController.instance.backgroundPixels.length];
		int r = red << 16;
		int g = green << 8;
		int b = blue;
		// Example: alpha 200 with steps 4 gives a per-step alpha of 50. Only the low 8 bits of
		// alpha survive the shift into the top byte, and steps of 0 throws ArithmeticException.
		int stepColor = alpha / steps << 24 | r | g | b;
		int finalColor = alpha << 24 | r | g | b;
		fillPixels(GameController.instance.backgroundPixels, stepColor);
		fillPixels(finalPixels, finalColor);
		// Nothing is repainted between frames, so each drawPixels call lands on top of the earlier
		// ones and the cover grows denser every 100 ms.
		for (int i = 0; i < steps; i++) {
			drawPixels(GameController.instance.graphics,
					GameController.instance.backgroundPixels);
			GameController.instance.flushCanvas();
			TitleScreen.sleepMillis(100);
		}
		GameController.instance.effectData = finalPixels;
	}

	/**
	 * iAttr3 selects the weather: 0 clears it, 1 snow, 2 rain, 3 rain with a screen tint; mode is
	 * stored first, so an unknown type still changes mode while leaving the arrays as they were.
	 */
	public final void setWeather() {
		int count = this.iAttr1;
		int dropSpeed = this.iAttr2;
		int type = this.iAttr3;
		GameController.instance.mode = type;
		try {
			if (type == 0) {
				GameController.instance.effectSprite = null;
				GameController.instance.dropSprite = null;
				GameController.instance.frames = null;
				GameController.instance.velocities = null;
				GameController.instance.speeds = null;
				GameController.instance.xPositions = null;
				GameController.instance.yPositions = null;
				return;
			}
			if (type == 1) {
				Image image = Image.createImage("/images/snow.png");
				GameController.instance.effectSprite = new Sprite(image, 16, 16);
				GameController.instance.bgOffset = count;
				GameController.instance.dropSpeed = dropSpeed;
				GameController.instance.frames = new int[count];
				GameController.instance.speeds = new int[count];
				GameController.instance.velocities = new int[count];
				GameController.instance.xPositions = new int[count];
				GameController.instance.yPositions = new int[count];
				for (int i = 0; i < count; i++) {
					// Java's % keeps the sign of the dividend, so abs gives velocity 1 to 3, while
					// speeds stay in -19..19 and x in -(width-1)..(width-1) before the offset is
					// added.
					GameController.instance.velocities[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
					GameController.instance.speeds[i] = Actor.random.nextInt() % 20;
					GameController.instance.xPositions[i] = Actor.random.nextInt() % GameController.instance.stage.pixelWidth + TitleScreen.offsetX;
					// abs keeps snow y in 0..height-1; rain below has no abs, so its drops can
					// start up to height-1 pixels above the stage.
					GameController.instance.yPositions[i] = Math.abs(Actor.random.nextInt() % GameController.instance.stage.pixelHeight);
					GameController.instance.frames[i] = Math.abs(Actor.random.nextInt() % 3);
				}
				return;
			}
			if (type == 2) {
				Image image = Image.createImage("/images/rain.png");
				GameController.instance.dropSprite = new Sprite(image, 16, 16);
				GameController.instance.bgOffset = count;
				GameController.instance.dropSpeed = dropSpeed;
				GameController.instance.frames = new int[count];
				// Rain has no wind: drawRain drifts every drop by speeds[0], here 0.
				GameController.instance.speeds = new int[1];
				GameController.instance.velocities = new int[count];
				GameController.instance.xPositions = new int[count];
				GameController.instance.yPositions = new int[count];
				for (int i = 0; i < count; i++) {
					GameController.instance.xPositions[i] = Actor.random.nextInt() % GameController.instance.stage.pixelWidth + TitleScreen.offsetX;
					GameController.instance.yPositions[i] = Actor.random.nextInt() % GameController.instance.stage.pixelHeight;
					// Every rain drop falls at the same speed, so only its random start position
					// differs.
					GameController.instance.velocities[i] = dropSpeed;
				}
				return;
			}
			if (type == 3) {
				// storm: tint the screen before the rain starts
				for (int i = 0; i < GameController.instance.backgroundPixels.length; i++) {
					// Every background pixel gets one fixed ARGB value before the rain is set up.
					GameController.instance.backgroundPixels[i] = -1996488705;
				}
				Image image = Image.createImage("/images/rain.png");
				GameController.instance.dropSprite = new Sprite(image, 16, 16);
				GameController.instance.bgOffset = count;
				GameController.instance.dropSpeed = dropSpeed;
				GameController.instance.frames = new int[count];
				// Storm drops drift by half the fall speed, rounded toward zero: dropSpeed 7 gives
				// 3.
				GameController.instance.speeds = new int[] { dropSpeed / 2 };
				GameController.instance.velocities = new int[count];
				GameController.instance.xPositions = new int[count];
				GameController.instance.yPositions = new int[count];
				for (int i = 0; i < count; i++) {
					GameController.instance.xPositions[i] = Actor.random.nextInt() % GameController.instance.stage.pixelWidth + TitleScreen.offsetX;
					GameController.instance.yPositions[i] = Actor.random.nextInt() % GameController.instance.stage.pixelHeight;
					GameController.instance.velocities[i] = dropSpeed;
				}
			}
		} catch (IOException ex) {
			// Each branch loads its image before changing any array, so a load failure leaves the
			// arrays as they were; only mode, and for type 3 the tint, have changed.
			System.out.println("天氣的圖有問題");
		}
	}

	public final void setPaused() {
		boolean state = this.enabledFlag;
		GameController.instance.paused = state;
	}

	/**
	 * Copies enabledFlag into GameController.canRestart.
	 */
	public final void setShowHud() {
		boolean state = this.enabledFlag;
		GameController.instance.canRestart = state;
	}

	public final void vibrateDevice() {
		int millis = this.iAttr1;
		// MIDP's Display.vibrate returns false on a device that can't vibrate and throws
		// IllegalArgumentException for a negative duration.
		Display.getDisplay(RPGMIDlet.instance).vibrate(millis);
	}

	/**
	 * Alternates the camera amount pixels up and down every delay milliseconds for duration
	 * milliseconds; duration 300 with delay 100 gives three frames: up, down, up. delay must be
	 * positive for t to advance and the loop to end.
	 */
	public final void shakeScreen() {
		int amount = this.iAttr1;
		int delay = this.iAttr2;
		int duration = this.iAttr3;
		int viewY = GameController.instance.cameraY;
		boolean up = true;
		for (int t = 0; t < duration; t += delay) {
			if (up) {
				GameController.instance.cameraY -= amount;
				up = false;
			} else {
				GameController.instance.cameraY += amount;
				up = true;
			}
			TitleScreen.fillScreen(GameController.instance.graphics, 0);
			GameController.instance.paintScene();
			GameController.instance.flushCanvas();
			TitleScreen.sleepMillis(delay);
			// cameraY is restored after each frame, so offsets never add up and the camera ends
			// where it started.
			GameController.instance.cameraY = viewY;
		}
	}

	public final void playSound() {
		String path = this.strAttr;
		// A missing name becomes an empty string, so playSoundFile never receives null.
		if (path == null)
			path = "";
		StageMap.playSoundFile("/sound/", path, -1);
	}

	public final void playMusic() {
		StageMap.fadeOutSound(enabledFlag, iAttr1);
	}

	/**
	 * The name is stored in StageMap.eventMusic before the current sound is stopped, then the same
	 * stored name is played.
	 */
	public final void playBackground() {
		StageMap.eventMusic = this.strAttr;
		StageMap.stopSound();
		StageMap.playSoundFile("/sound/", StageMap.eventMusic, -1);
	}

	/**
	 * iAttr1 from 0 to 3 picks a flag bit (0x01, 0x02, 0x04 or 0x08) in this zone's byte in
	 * zoneFlags. The flag sets that bit; other indices store the byte back unchanged.
	 */
	public final void setTileFlags(Zone section) {
		int index = this.iAttr1;
		boolean isTrigger = this.enabledFlag;
		// Read-modify-write of this zone's byte: setting uses OR, clearing uses AND with the
		// inverted bit, and the casts are needed because byte arithmetic yields int. Example: 0x0B
		// with index 1 and a false flag becomes 0x09.
		byte flags = GameController.instance.stage.zoneFlags[section.id];

		switch (index) {
		case 0:
			if (isTrigger)
				flags = (byte) (flags | 0x01);
			else
				flags = (byte) (flags & ~0x01);
			break;
		case 1:
			if (isTrigger)
				flags = (byte) (flags | 0x02);
			else
				flags = (byte) (flags & ~0x02);
			break;
		case 2:
			if (isTrigger)
				flags = (byte) (flags | 0x04);
			else
				flags = (byte) (flags & ~0x04);
			break;
		case 3:
			if (isTrigger)
				flags = (byte) (flags | 0x08);
			else
				flags = (byte) (flags & ~0x08);
			break;
		}

		GameController.instance.stage.zoneFlags[section.id] = flags;
	}

	/**
	 * Computes a value from one of three sources and applies it to counterTable[iAttr1]. Sources:
	 * 0 is the literal iAttr4, 1 is counterTable[iAttr4], 2 is random in iAttr4..iAttr5 inclusive.
	 * An unknown source leaves the value 0, and an unknown opcode leaves the counter unchanged.
	 */
	public final void applyVariableOp() {
		int value = 0;
		int pos = this.iAttr1;
		int opcode = this.iAttr2;
		int srcType = this.iAttr3;
		int vA = this.iAttr4;
		int vB = this.iAttr5;

		switch (srcType) {
		case 0:
			value = vA;
			break;
		case 1:
			value = GameController.instance.config.counterTable[vA];
			break;
		case 2:
			// Example: vA 3 and vB 6 give abs(n) % 4 + 3, which is 3 to 6.
			value = Math.abs(Actor.random.nextInt()) % (vB - vA + 1) + vA;
			break;
		}
		switch (opcode) {
		case 0:
			GameController.instance.config.counterTable[pos] = value;
			break;
		case 1:
			GameController.instance.config.counterTable[pos] += value;
			break;
		case 2:
			GameController.instance.config.counterTable[pos] -= value;
			break;
		case 3:
			GameController.instance.config.counterTable[pos] *= value;
			break;
		// Opcodes 4 and 5 throw ArithmeticException when the value is 0.
		case 4:
			GameController.instance.config.counterTable[pos] /= value;
			break;
		case 5:
			GameController.instance.config.counterTable[pos] %= value;
			break;
		}
		// The result is printed to the console after every operation.
		System.out.println(GameController.instance.config.counterTable[pos]);
	}

	public final void setSwitch() {
		int pos = this.iAttr1;
		boolean state = this.enabledFlag;
		GameController.instance.config.flagTable[pos] = state;
	}

	public final void changeSpriteImage() {
		int target = this.iAttr1;
		int frame = this.iAttr2;
		String imageFile = this.strAttr;

		// The hero case is handled on the first pass of this loop, so with no sections nothing
		// changes, even for target -1.
		for (int i = 0; i < GameController.instance.stage.sections.size(); i++) {
			Zone section = (Zone) GameController.instance.stage.sections
					.elementAt(i);

			// -1 targets the hero instead of a zone sprite
			if (target == -1) {
				// A null name gives the hero an empty image name and reloads it without touching
				// the frame; a zone sprite keeps null as its name.
				if (imageFile == null) {
					GameController.instance.hero.imageName = "";
					GameController.instance.hero.loadImage(
							GameController.instance.hero.imageName, 3, 4);
				} else {
					GameController.instance.hero.imageName = imageFile;
					GameController.instance.hero.loadImage(
							GameController.instance.hero.imageName, 3, 4);
					GameController.instance.hero.setFrame(frame);
					GameController.instance.hero.setFacing(frame);
				}
				GameController.instance.renderFrame();
				return;
			}
			// Only the first section whose id matches is changed, and the scene is re-rendered
			// once before returning.
			if (section.id == target) {
				if (imageFile == null) {
					section.sprite.imageName = imageFile;
					section.sprite.loadImage(
							section.sprite.imageName, 3, 4);
				} else {
					section.sprite.imageName = imageFile;
					section.sprite.loadImage(
							section.sprite.imageName, 3, 4);
					section.sprite.setFrame(frame);
					section.sprite.setFacing(frame);
				}
				GameController.instance.renderFrame();
				return;
			}
		}
	}

	public final void updateItem() {
		int value = 0;
		boolean add = this.enabledFlag;
		int itemId = this.iAttr1;
		int srcType = this.iAttr2;
		int src = this.iAttr3;
		// The quantity is the literal iAttr3 or counterTable[iAttr3]; an unknown source adds or
		// removes 0.
		switch (srcType) {
		case 0:
			value = src;
			break;
		case 1:
			value = GameController.instance.config.counterTable[src];
			break;
		}
		if (add) {
			RPGMIDlet.instance.pack.addItem(itemId, value);
			return;
		}
		RPGMIDlet.instance.pack.removeItem(itemId, value);
	}

	public final void updateMoney() {
		int value = 0;
		boolean add = this.enabledFlag;
		int srcType = this.iAttr1;
		int src = this.iAttr2;
		// The amount is the literal iAttr2 or counterTable[iAttr2]; enabledFlag chooses addGold or
		// payGold.
		switch (srcType) {
		case 0:
			value = src;
			break;
		case 1:
			value = GameController.instance.config.counterTable[src];
			break;
		}
		if (add) {
			RPGMIDlet.instance.pack.addGold(value);
			return;
		}
		RPGMIDlet.instance.pack.payGold(value);
	}

	public final void createSprite() {
		String path = this.strAttr;
		int x = iAttr1 + TitleScreen.offsetX;
		int y = iAttr2 + TitleScreen.offsetY;

		Image image = null;
		try {
			// If loading fails the trace is printed and image stays null, so the next statement
			// throws NullPointerException.
			image = Image.createImage("/images/" + path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// One frame the size of the whole image makes the overlay a single still picture.
		GameController.instance.overlay = new Sprite(image, image.getWidth(),
				image.getHeight());
		GameController.instance.overlay.setPosition(x, y);
		// With the reference pixel at the centre, the transforms from setSpriteTransform turn or
		// mirror the overlay about its middle, because MIDP's setTransform keeps the reference
		// pixel fixed on screen.
		GameController.instance.overlay.defineReferencePixel(image.getWidth() / 2,
				image.getHeight() / 2);

		GameController.instance.paintScene();
		GameController.instance.flushCanvas();
	}

	/**
	 * iAttr1 selects the animation frame list: 0 down, 3 up, 6 left and 9 right. Each frame is
	 * shown for 50 ms, and other values do nothing.
	 */
	public final void animateSprite(Sprite sprite) {
		// Each frame is drawn through renderFrame, so the run takes the array's length times 50
		// ms; the sprite must be non-null for the four handled values.
		int facing = this.iAttr1;

		switch (facing) {
		case 0:
			// 循环播放动作序列
			for (int i = 0; i < Actor.downFrames.length; i++) {
				// 播放动作
				sprite.setFrame(Actor.downFrames[i]);
				GameController.instance.renderFrame();
				TitleScreen.sleepMillis(50);
			}
			break;
		case 3:
			for (int i = 0; i < Actor.upFrames.length; i++) {
				sprite.setFrame(Actor.upFrames[i]);
				GameController.instance.renderFrame();
				TitleScreen.sleepMillis(50);
			}
			break;
		case 6:
			for (int i = 0; i < Actor.leftFrames.length; i++) {
				sprite.setFrame(Actor.leftFrames[i]);
				GameController.instance.renderFrame();
				TitleScreen.sleepMillis(50);
			}
			break;
		case 9:
			for (int i = 0; i < Actor.rightFrames.length; i++) {
				sprite.setFrame(Actor.rightFrames[i]);
				GameController.instance.renderFrame();
				TitleScreen.sleepMillis(50);
			}
			break;

		}
	}

	public final void playIntro() {
		// 0 plays the open intro, 1 the cloud intro, any other value nothing.
		switch (this.iAttr1) {
		case 0:
			playOpenIntro();
			return;
		case 1:
			playCloudIntro();
			break;
		}
	}

	public final void queryDialog() {
		// Runs only when enabledFlag is false. If openStore succeeds and the choice is yes, the
		// store is closed before texts 24 and 25. If the choice is no, text 26 and then 25 are
		// shown without closing. If openStore fails, the store is closed and texts 24 and 25 are
		// shown.
		if (!this.enabledFlag) {
			showDialogText(null, Labels.getSingleText22());
			DialogScreen diaScreen = new DialogScreen(GameController.instance.canvas, GameController.instance.graphics);
			if (diaScreen.openStore(true)) {
				if (showChoice(null, Labels.getSingleText23())) {
					diaScreen.close(false, true);
					showDialogText(null, Labels.getSingleText24());
					showDialogText(null, Labels.getSingleText25());
					return;
				}
				showDialogText(null, Labels.getTextList26());
				showDialogText(null, Labels.getSingleText25());
				return;
			}
			diaScreen.close(false, true);
			showDialogText(null, Labels.getSingleText24());
			showDialogText(null, Labels.getSingleText25());
		}
	}

	public static void refreshScreen() {
		GameController.instance.openShop();
	}

	/**
	 * strAttr is handed unchanged to TitleScreen.openPlatformUrl.
	 */
	public final void showText() {
		TitleScreen.openPlatformUrl(strAttr);
	}

	public final void showCenteredText() {
		TitleScreen.fillScreen(GameController.instance.graphics, 0);

		String str = Labels.getText33();

		// Centres by character count times a fixed width; screenWidth 176 with 10 characters of
		// width 12 gives (176 - 120) / 2 = 28.
		int posX = (TitleScreen.screenWidth - str.length()
				* TitleScreen.charWidth) / 2;
		int posY = TitleScreen.screenHeight / 2;

		// Blocks until a key is reported, and only then calls finishTitle.
		showWaitText(str, posX, posY);

		GameController.instance.finishTitle(true);

	}

	public final void setActive() {
		boolean active = this.enabledFlag;
		GameController.instance.active = active;
	}

	public static void resetMenus() {
		applyStatus(5);
		applyEffect(5);
	}

	public final void waitMs() {
		TitleScreen.sleepMillis(iAttr1);
	}

	/**
	 * Loads the MapEvent numbered iAttr1 from StageMap and fires it at once.
	 */
	public final void runTask() {
		MapEvent script = StageMap.loadScript(iAttr1);
		script.fire();
	}

	/**
	 * Plays a looping cloud banner with a frame and logo. It fades in over five frames, shows a
	 * clean frame, waits for key code -5, then fades out over five frames.
	 */
	private void playCloudIntro() {
		int ofs = TitleScreen.offsetY;
		try {
			// 建立雲朵精靈
			Image image = Image.createImage("/images/system/cloud.png");
			Sprite sprite2 = new Sprite(image);
			// Both clouds use the same image and sit side by side, so wrapping one behind the
			// other keeps the row gap-free.
			sprite2.setPosition(TitleScreen.offsetX, ofs + 42);

			Sprite spriteA = new Sprite(image);
			spriteA.setPosition(sprite2.getX() + sprite2.getWidth(), ofs + 42);

			// 建立邊框圖像
			Image image2 = Image.createImage("/images/system/frame.png");
			// 建立 Logo 圖像
			Image image3 = Image.createImage("/images/system/logo.png");

			// The fade-in colour goes into the shared backgroundPixels array, which is overwritten
			// again before the fade-out.
			fillPixels(GameController.instance.backgroundPixels, 352321536);
			GameController.instance.resetCanvas();
			for (int x = 0; x < 5; x++) {

				TitleScreen.fillScreen(GameController.instance.graphics, 16777215);
				moveClouds(sprite2, spriteA, image2, image3, ofs + 42);

				// Frame x stacks 5 - x layers, from 5 down to 1, over a freshly cleared screen, so
				// the cover thins as the clouds move.
				for (int xx = x; xx < 5; xx++) {
					drawPixels(GameController.instance.graphics,
							GameController.instance.backgroundPixels);
				}
				GameController.instance.flushCanvas();
				TitleScreen.sleepMillis(100);
			}
			TitleScreen.fillScreen(GameController.instance.graphics, 16777215);
			moveClouds(sprite2, spriteA, image2, image3, ofs + 42);
			GameController.instance.flushCanvas();
			// The clouds stand still while this waits for key code -5, because they only move
			// inside moveClouds.
			TitleScreen.waitForKey(GameController.instance.canvas, -5);
			fillPixels(GameController.instance.backgroundPixels, 1426063360);
			for (int x = 0; x < 5; x++) {
				// No repaint happens here, so frame x adds x more layers on top of the last
				// picture: 0 + 1 + 2 + 3 + 4 = 10 in all.
				for (int xx = 0; xx < x; xx++) {
					drawPixels(GameController.instance.graphics,
							GameController.instance.backgroundPixels);
				}
				GameController.instance.flushCanvas();
				TitleScreen.sleepMillis(33);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The canvas is reset even after a load failure, because these steps follow the catch.
		System.gc();
		GameController.instance.resetCanvas();
	}

	/**
	 * Moves the two clouds one pixel right per call and wraps any cloud past the right edge to
	 * just left of the other. Example with width 176: a cloud at offsetX + 177 jumps to the other
	 * cloud's x minus 176. The frame and logo are drawn last so they cover the clouds, with the
	 * logo 24 pixels above the cloud row y given by ofs.
	 */
	private static void moveClouds(Sprite spriteA, Sprite spriteB,
			Image image2, Image image3, int ofs) {
		// 檢查雲朵1x座標是否超出螢幕
		if (spriteA.getX() > 176 + TitleScreen.offsetX) {
			// 重新定位雲朵1x座標
			spriteA.setPosition(spriteB.getX() - spriteA.getWidth(), ofs);
		}
		if (spriteB.getX() > 176 + TitleScreen.offsetX) {
			// 重新定位雲朵2x座標
			spriteB.setPosition(spriteA.getX() - spriteB.getWidth(), ofs);
		}
		// 移動雲朵
		spriteA.move(1, 0);
		spriteB.move(1, 0);

		spriteA.paint(GameController.instance.graphics);
		spriteB.paint(GameController.instance.graphics);

		GameController.instance.graphics.drawImage(image2, TitleScreen.offsetX,
				TitleScreen.offsetY, 0);
		GameController.instance.graphics.drawImage(image3, TitleScreen.offsetX + 3,
				ofs + 18, 0);

		TitleScreen.clearBottomArea(GameController.instance.graphics);
	}

	private static void playOpenIntro() {
		try {

			Image image = Image.createImage("/images/system/openimage.png");
			Sprite imageS = new Sprite(image, image.getWidth(),
					image.getHeight());

			Image image2 = Image.createImage("/images/system/opentext.png");
			Sprite imageS2 = new Sprite(image2, image2.getWidth(),
					image2.getHeight());

			Image image3 = Image.createImage("/images/system/openframe.png");
			Sprite image3S = new Sprite(image3, image3.getWidth(),
					image3.getHeight());

			// The text starts just off the left edge and the picture just off the right edge, and
			// each loop moves them one pixel toward each other's side.
			imageS2.setPosition(-imageS2.getWidth(), 50);
			imageS.setPosition(176, 0);

			LayerManager layer = new LayerManager();
			layer.setViewWindow(0, 0, 176, 200);
			// In LayerManager, index 0 is drawn on top, so the text covers the frame and the frame
			// covers the picture.
			layer.append(imageS2);
			layer.append(image3S);
			layer.append(imageS);
			GameController.instance.graphics.setColor(0);

			// The loop runs until the text's x reaches 176; a 100-pixel-wide text needs 276 steps,
			// at least 13.8 s. Key code -5 ends it early.
			while (imageS2.getX() < 176) {
				TitleScreen.fillScreen(GameController.instance.graphics, 16777215);
				layer.paint(GameController.instance.graphics, TitleScreen.offsetX,
						TitleScreen.offsetY);
				TitleScreen.clearBottomArea(GameController.instance.graphics);
				GameController.instance.flushCanvas();
				if (GameController.instance.pollKey() == -5)
					break;
				TitleScreen.sleepMillis(50);
				imageS.move(-1, 0);
				imageS2.move(1, 0);
			}
		} catch (IOException ex) {
			System.out.println("圖片載入錯誤");
		}
		GameController.instance.resetCanvas();
	}

	/**
	 * Polls for a key every 500 ms and redraws the text until any non-zero key code arrives.
	 */
	private static void showWaitText(String str, int x, int y) {
		GameController.instance.resetCanvas();
		int state = 0;
		while (true) {
			int key = GameController.instance.pollKey();
			if (key != state) {
				break;
			}
			GameController.instance.graphics.setColor(16777215);// 設定顯示文字顏色
			GameController.instance.graphics.drawString(str, x, y, 0);
			GameController.instance.flushCanvas();// 更新畫面
			TitleScreen.sleepMillis(500);// 暫停一下
		}
	}

	/**
	 * Draws the background image, or black when none is given, then the lines one lineHeight apart
	 * from y offsetY + 30 and the wait icon, and waits until a key is reported.
	 */
	private static void showDialogText(Image image, String[] lines) {
		GameController.instance.resetCanvas();
		if (image != null) {
			GameController.instance.graphics.drawImage(image, TitleScreen.offsetX,
					TitleScreen.offsetY, 0);
		} else {
			GameController.instance.graphics.setColor(0);
			GameController.instance.graphics.fillRect(0, 0,
					TitleScreen.screenWidth, TitleScreen.screenHeight);
		}

		GameController.instance.graphics.setColor(16777215);// 設定顯示文字顏色

		for (int j = 0; j < lines.length; j++) {
			GameController.instance.graphics.drawString(lines[j],
					TitleScreen.offsetX + 4, TitleScreen.offsetY + 30
							+ TitleScreen.lineHeight * j, 0);
		}
		GameController.instance.graphics.drawImage(GameController.instance.speakWait,
				TitleScreen.offsetX + 162, TitleScreen.offsetY + 150, 0);
		GameController.instance.flushCanvas();
		// The polling loop has no sleep, so the thread spins until canvas.pollKey returns
		// non-zero.
		while (true) {
			int key = GameController.instance.canvas.pollKey();
			if (key != 0)
				break;
		}
		GameController.instance.resetCanvas();
	}

	/**
	 * Shows the lines until any key, then a yes/no menu that starts on no. Key code -1 moves to
	 * yes, -2 moves to no, and -5 clears the key state and returns the current choice; no other
	 * path returns.
	 */
	private static boolean showChoice(Image image, String[] lines) {
		GameController.instance.resetCanvas();
		int x = 30 + TitleScreen.offsetX;
		int yesY = 172 + TitleScreen.offsetY;
		int noY = 189 + TitleScreen.offsetY;
		boolean yesSelected = false;

		if (image != null) {
			GameController.instance.graphics.drawImage(image, TitleScreen.offsetX,
					TitleScreen.offsetY, 0);
		} else {
			GameController.instance.graphics.setColor(0);
			GameController.instance.graphics.fillRect(0, 0,
					TitleScreen.screenWidth, TitleScreen.screenHeight);
		}
		GameController.instance.graphics.drawImage(GameController.instance.speakWait,
				TitleScreen.offsetX + 162, TitleScreen.offsetY + 150, 0);
		GameController.instance.graphics.setColor(16777215);// 設定顯示文字顏色
		for (int j = 0; j < lines.length; j++) {
			GameController.instance.graphics.drawString(lines[j],
					4 + TitleScreen.offsetX, TitleScreen.offsetY + 30
							+ TitleScreen.lineHeight * j, 0);

		}
		GameController.instance.flushCanvas();
		while (true) {
			int key = GameController.instance.pollKey();
			if (key != 0)
				break;
		}
		GameController.instance.resetCanvas();
		String yesText = Labels.getYesText();
		String noText = Labels.getNoText();

		do {
			if (image != null) {
				GameController.instance.graphics.drawImage(image,
						TitleScreen.offsetX, TitleScreen.offsetY, 0);
			} else {
				GameController.instance.graphics.setColor(0);
				GameController.instance.graphics.fillRect(0, 0,
						TitleScreen.screenWidth, TitleScreen.screenHeight);
			}

			// The separator is drawn at offsetY + 158, above the options at offsetY + 172 and
			// offsetY + 189.
			Initializer.drawSeparator(TitleScreen.offsetX,
					TitleScreen.offsetY + 158);

			GameController.instance.graphics.setColor(16777215);// 設定顯示文字顏色

			for (int j = 0; j < lines.length; j++) {
				GameController.instance.graphics.drawString(lines[j],
						4 + TitleScreen.offsetX, TitleScreen.offsetY + 30
								+ TitleScreen.lineHeight * j, 0);
			}
			GameController.instance.graphics.drawString(yesText, x, yesY, 0);
			GameController.instance.graphics.drawString(noText, x, noY, 0);

			if (yesSelected) {
				TitleScreen.instance.drawCursor(8 + TitleScreen.offsetX, yesY);
			} else {
				TitleScreen.instance.drawCursor(8 + TitleScreen.offsetX, noY);
			}

			GameController.instance.flushCanvas();

			switch (GameController.instance.pollKey()) {
			case -5:
				TitleScreen.clearKeyState(GameController.instance.canvas);
				return yesSelected;
			case -2:
				yesSelected = false;
				break;
			case -1:
				yesSelected = true;
				break;
			}
			// The 200 ms pause sets how fast the menu can react to repeated keys.
			TitleScreen.sleepMillis(200);
		} while (true);
	}
}
