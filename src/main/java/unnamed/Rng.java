/*
 * Shared constants: one Random seeded from the clock at class load, fixed int tables, and screen
 * positions derived from TitleScreen's width and vertical offset.
 */
package unnamed;

import java.util.Random;

public interface Rng {
	int yOffset = unnamed.TitleScreen.offsetY;
	Random rng = new Random(System.currentTimeMillis());
	
	int[] keys = {-36, 17, -18, 17, -54, 17, -36, 34, -36, 0};
	int[] offsets = {18, 8, 1, 0, -3};
	int[] frames = {0, 0 + yOffset, TitleScreen.screenWidth / 2 + 0, 2 + yOffset, 12, 2 + yOffset, TitleScreen.screenWidth - 16 + 0, 8 + yOffset};
	
	int baseY = 0 + yOffset;
}
