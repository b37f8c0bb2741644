package unnamed;

import current.RPGMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every event step. MapEvent dispatches on type, the event kind the map script gave the
 * step; the statics are the pixel and device helpers the steps share.
 */
public class Action
{
	/** The event kind (0 map transfer, 1 message, 2 battle, ... see MapEvent.runEvents). */
	public int type;

	/** Shared path buffer for image names ("/images/" + name). */
	public static StringBuffer buffer = new StringBuffer();

	/** Channels held on by applyStatus until stopChannel. Channel 5 is the backlight. */
	private static boolean[] channels = new boolean[8];

	/** Fills the pixel array with one ARGB color. */
	public static void fillPixels(int[] px, int argb) {
		for (int i = 0; i < px.length; ++i) {
			px[i] = argb;
		}
	}

	/**
	 * Blends the translucent ARGB layer over the whole screen. Scan length 0 repeats the same
	 * row on every line, so the array only needs to be one screen row long; a shorter array is
	 * drawn in strips side by side.
	 */
	public static void drawPixels(Graphics g, int[] px) {
		// The strip width is at most one screen row. A 100-pixel array on a 240-pixel screen is
		// drawn at x 0, 100 and 200, and the last strip is 40 wide.
		int w = Math.min(px.length, TitleScreen.screenWidth);
		for (int x = 0; x < TitleScreen.screenWidth; x += w) {
			g.drawRGB(px, 0, 0, x, 0, Math.min(w, TitleScreen.screenWidth - x), TitleScreen.screenHeight, true);
		}
	}

	/** Holds the channel on (5: the backlight stays lit while the map runs). */
	public static void applyStatus(int channel) {
		channels[channel] = true;
	}

	/** Applies a held channel to the device: the backlight is switched on for as long as it is held. */
	public static void applyEffect(int channel) {
		if (channels[channel]) {
			// Integer.MAX_VALUE ms keeps the light on until stopChannel calls flashBacklight(0).
			// Any held channel, whatever its number, drives the backlight here.
			Display.getDisplay(RPGMIDlet.instance).flashBacklight(Integer.MAX_VALUE);
		}
	}

	/** Releases the channel and hands the backlight back to the device. */
	public static void stopChannel(int channel) {
		// An unheld channel leaves the device's backlight as it is.
		if (channels[channel]) {
			channels[channel] = false;
			Display.getDisplay(RPGMIDlet.instance).flashBacklight(0);
		}
	}
}
