/*
 * Holds fixed pixel positions, sizes and colours for a 200 by 220 layout drawn in the middle of
 * the screen. The two static offsets are computed once when the class is first initialised from
 * TitleScreen's screen size, and every instance array adds them to its base coordinates at
 * construction. For a 240 by 320 screen, offsetX = (240 - 200) >> 1 = 20 and offsetY = (320 - 220)
 * >> 1 = 50, so buttonRects[0] becomes {57, 128}. A screen narrower than 200 gives a negative
 * offset, for example (176 - 200) >> 1 = -12, because >> keeps the sign.
 */
package unnamed;

import java.util.Random;

public class ScreenLayout {
    public long timeStep = 33L;
    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    public Random random = new Random(System.currentTimeMillis());
    public int defaultSize = 64;
    // Offsets that centre the 200x220 layout on the screen
    public static int offsetX = (TitleScreen.screenWidth - 200) >> 1;
    /**
     * Both offsets are fixed after class initialisation; a later change to TitleScreen's size does
     * not move coordinates already computed.
     */
    public static int offsetY = (TitleScreen.screenHeight - 220) >> 1;
    public int[][] buttonRects = {{37 + offsetX, 78 + offsetY}, {69 + offsetX, 87 + offsetY}};
    public int highlightNameShift = -6;
    public int roleRowSpacing = 52;
    /**
     * Flat list of x,y pairs: 24 values, so 12 points, each x shifted by offsetX and each y by
     * offsetY.
     */
    public int[] menuRects = {6 + offsetX, 23 + offsetY, 56 + offsetX, 23 + offsetY, 56 + offsetX, 27 + offsetY, 85 + offsetX, 42 + offsetY, 121 + offsetX, 42 + offsetY, 57 + offsetX, 50 + offsetY, 85 + offsetX, 55 + offsetY, 121 + offsetX, 55 + offsetY, 57 + offsetX, 63 + offsetY, 165 + offsetX, 36 + offsetY, 180 + offsetX, 50 + offsetY, 180 + offsetX, 62 + offsetY};
    public int[] directions = {-1, 0, 1};
    public int[] arrowRects = {115 + offsetX, 178 + offsetY, 166 + offsetX, 183 + offsetY};
    public int[] statRects = {42 + offsetX, 72 + offsetY, 106 + offsetX, 72 + offsetY};
    public int[][] equipRects = {{44 + offsetX, 72 + offsetY, 52 + offsetX, 72 + offsetY}, {108 + offsetX, 72 + offsetY, 116 + offsetX, 72 + offsetY}};
    public int[] barRects = {9 + offsetX, 83 + offsetY, 25 + offsetX, 81 + offsetY, 80 + offsetX, 73 + offsetY, 80 + offsetX, 71 + offsetY, 80 + offsetX, 184 + offsetY, 80 + offsetX, 186 + offsetY};
    public int barWidth = 87;
    public int barHeight = 18;
    public int[] labelRects = {7 + offsetX, 75 + offsetY, 55 + offsetX, 78 + offsetY, 55 + offsetX, 91 + offsetY, 55 + offsetX, 104 + offsetY, 55 + offsetX, 117 + offsetY, 55 + offsetX, 130 + offsetY, 55 + offsetX, 143 + offsetY, 55 + offsetX, 156 + offsetY, 55 + offsetX, 169 + offsetY, 69 + offsetX, 75 + offsetY, 121 + offsetX, 75 + offsetY, 116 + offsetX, 78 + offsetY, 168 + offsetX, 78 + offsetY};
    public int[] iconRects = {10 + offsetX, 70 + offsetY, 11 + offsetX, 73 + offsetY, 26 + offsetX, 72 + offsetY, 1 + offsetX, 74 + offsetY, 6 + offsetX, 182 + offsetY, 157 + offsetX, 167 + offsetY, 159 + offsetX, 87 + offsetY, 159 + offsetX, 167 + offsetY};
    public int panelWidth = 85;
    public int panelHeight = 18;
    public int equipSlotCount = 5;
    /**
     * Read in triples; the third value of each triple, 18, is not shifted by either offset.
     */
    public int[] bottomRects = {70 + offsetX, 91 + offsetY, 18, 86 + offsetX, 90 + offsetY, 18};
    public int highlightX = 4 + offsetX;
    public int highlightY = 22 + offsetY;
    public int roleCursorX = 42 + offsetX;
    public int roleCursorY = 27 + offsetY;
    public int firstCommand = 0;
    public int lastCommand = 4;
    public int commandSpacing = 16;
    public int candidateCursorX = 60 + offsetX;
    public int candidateCursorY = 94 + offsetY;
    public int slotCursorX = 4 + offsetX;
    public int slotCursorY = 85 + offsetY;
    public int[] slotRects = {4 + offsetX, 82 + offsetY, 21 + offsetX, 85 + offsetY, 35 + offsetX, 84 + offsetY};
    /**
     * Read when a ScreenLayout is constructed, so TitleScreen.font must already be set or
     * construction throws NullPointerException.
     */
    public int fontHeight = TitleScreen.font.getHeight();
    public int iconX = 6 + offsetX;
    public int iconY = 202 + offsetY;
    public int tabCount = 2;
    public int slotListSize = 5;
    public int bgColor = -2007556337;
    public int lightColor = 16775134;
    public int frameColor = 16773497;
    public int shadowColor = 14212576;
    public int grayColor = 12105912;
    public int highlightColor = 16754688;
    public int shopColor = 3348992;
    /**
     * These string arrays are left null here and must be filled by other code before use.
     */
    public String[] labels;
    public String[] hints;
    public String[] names;
    public String[] descriptions;
    /**
     * Also x,y pairs: 22 values, so 11 points.
     */
    public int[] infoRects = {41 + offsetX, 51 + offsetY, 115 + offsetX, 51 + offsetY, 100 + offsetX, 54 + offsetY, 4 + offsetX, 52 + offsetY, 4 + offsetX, 40 + offsetY, 24 + offsetX, 60 + offsetY, 88 + offsetX, 60 + offsetY, 60 + offsetX, 20 + offsetY, 83 + offsetX, 46 + offsetY, 83 + offsetX, 176 + offsetY, 121 + offsetX, 76 + offsetY};
    public int[] itemRects = {4 + offsetX, 35 + offsetY, 26 + offsetX, 38 + offsetY, 41 + offsetX, 37 + offsetY, 160 + offsetX, 38 + offsetY, 6 + offsetX, 39 + offsetY};
}
