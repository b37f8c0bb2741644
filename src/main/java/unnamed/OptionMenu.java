/*
 * Runs a modal options screen on the title screen in one of two modes. Mode 0 lists music on/off,
 * volume and exit; mode 1 lists instructions, info and exit. run loops until running turns false,
 * and each pass reads one key, redraws and sleeps 100 ms. selectedIndex points into menuItems,
 * whose item ids decide both the cursor row and what select does. Instructions and info open
 * nested scrolling loops that return here when closed, while music and volume changes go through
 * TitleScreen's static state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

//选项菜单
public final class OptionMenu {
    public static boolean enabled = true;

    //选中选项
    public int selectedIndex = 0;

    public Sprite cursorSprite; //游标
    public Sprite arrowSprite; //上下箭头

    //箭头x和y
    public int upArrowX = 163;
    public int downArrowX = 163;
    public int upArrowY = 35;
    public int downArrowY = 193;

    /**
     * Cleared only by exit; the run loop then stops at its next check.
     */
    public boolean running = true;
    public Graphics graphics;
    public TitleScreen screen;
    /**
     * Recomputed from the current item on every paint, and the cursor sprite is moved to it.
     */
    public int cursorY;
    public LayerManager layerManager = new LayerManager();

    //左右键按下次数
    public int leftPresses = 0;
    /**
     * These count consecutive presses in one direction. A press in either direction resets the
     * other count, so the step grows while one direction is repeated.
     */
    public int rightPresses = 0;

    public int textColor = 16777215;
    public String musicLabel = Labels.getText16();
    public String volumeLabel = Labels.getVolumeLabel();
    public String infoLabel = Labels.getText17();
    public String instructionsLabel = Labels.getText19();
    public String exitLabel = Labels.getText20();
    public int mode;
    /**
     * Item ids for the three rows, top to bottom: 0 music toggle, 1 volume, 2 instructions, 3
     * info, 4 exit.
     */
    public int[] menuItems;

    public OptionMenu(TitleScreen titleScreen, Graphics graphics, int mode) {
        screen = titleScreen;
        this.graphics = graphics;
        this.mode = mode;
        init();
        switch (mode) {
            default:
                break;

            case 0: // '\0'
                menuItems = new int[]{
                        0, 1, 4
                };
                break;

            case 1: // '\001'
                menuItems = new int[]{
                        2, 3, 4
                };
                break;
        }
    }

    private void init() {
        TitleScreen.clearKeyState(screen);
        loadSprites();
        TitleScreen.iconIndex[0] = 1;
        TitleScreen.iconIndex[1] = 2;
    }

    private void loadSprites() {
        try {
            Image image1 = Image.createImage("/images/system/title_systemcursor.png");
            cursorSprite = new Sprite(image1);
            image1 = Image.createImage("/images/system/arrow.png");
            // The arrow image is cut into 11 by 7 frames. The scroll lists draw frame 0 as the up
            // arrow and frame 1 as the down arrow.
            arrowSprite = new Sprite(image1, 11, 7);
            layerManager.setViewWindow(0, 0, 176, 200);
            layerManager.append(cursorSprite);
            cursorSprite.setPosition(0, cursorY);
            return;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return;
    }

    public final void run() {
        while (running) {
            handleInput();
            paint();
            TitleScreen.sleepMillis(100);
        }

    }

    private void drawSoundOptions() {
        int labelX = 41;
        int valueX = 115;

        int[] rowY = {
                69, 87, 105, 123, 141
        };
        int barColor = 15256174;
        // Rows use rowY: music at 69, volume at 87 and exit at 105. These are the same y values
        // updateCursorY assigns, so the cursor lines up with the text.
        graphics.drawString(musicLabel, labelX + TitleScreen.offsetX, rowY[0] + TitleScreen.offsetY, 0);
        if (TitleScreen.musicEnabled)
            graphics.drawString(Labels.getFirstChar72(), valueX + TitleScreen.offsetX, rowY[0] + TitleScreen.offsetY, 0);
        else
            graphics.drawString(Labels.getSecondChar72(), valueX + TitleScreen.offsetX, rowY[0] + TitleScreen.offsetY, 0);
        graphics.drawString(volumeLabel, labelX + TitleScreen.offsetX, rowY[1] + TitleScreen.offsetY, 0);
        //音量条
        graphics.setColor(4733454);
        int barY = 92;
        graphics.drawRect(valueX + TitleScreen.offsetX, TitleScreen.offsetY + barY, 50, 7);
        graphics.setColor(5639951);
        graphics.fillRect(valueX + TitleScreen.offsetX, TitleScreen.offsetY + barY, 50, 7);
        graphics.setColor(barColor);
        // The 50-pixel bar is filled in proportion to getVolume out of 100. A volume of 60 fills
        // 50 * 60 / 100 = 30 pixels, and integer division rounds down, so 99 fills 49. With no
        // volume control getVolume is 0 and only the background shows.
        graphics.fillRect(valueX + TitleScreen.offsetX, TitleScreen.offsetY + barY, 50 * getVolume() / 100, 7);
        graphics.setColor(textColor);
        graphics.drawString(exitLabel, labelX + TitleScreen.offsetX, rowY[2] + TitleScreen.offsetY, 0);

        //当前选项的指示标记
        TitleScreen.instance.drawCursor(20, TitleScreen.offsetY + cursorY + 2);
        return;
    }

    private void drawInfoOptions() {
        int labelX = 41;

        int[] rowY = {
                69, 87, 105, 123, 141
        };

        graphics.drawString(instructionsLabel, labelX + TitleScreen.offsetX, rowY[0] + TitleScreen.offsetY, 0);
        graphics.drawString(infoLabel, labelX + TitleScreen.offsetX, rowY[1] + TitleScreen.offsetY, 0);
        graphics.setColor(textColor);
        graphics.drawString(exitLabel, labelX + TitleScreen.offsetX, rowY[2] + TitleScreen.offsetY, 0);

        //当前选项的指示标记
        TitleScreen.instance.drawCursor(20, TitleScreen.offsetY + cursorY + 2);
        return;
    }

    private void paint() {
        // The cursor row is recomputed before drawing. The screen is then cleared and the cursor
        // layer painted at the title offset, before the text of the current mode.
        updateCursorY();
        graphics.setColor(0);
        graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);

        cursorSprite.setPosition(0, cursorY);
        layerManager.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        graphics.setColor(textColor);
        switch (mode) {
            case 0: // '\0'
                drawSoundOptions();
                break;

            case 1: // '\001'
                drawInfoOptions();
                break;
        }
        TitleScreen.clearBottomArea(graphics);
        screen.refresh();
    }

    private void updateCursorY() {
        // Ids 0 and 2 share the first row and 1 and 3 the second, since each mode shows one of
        // each pair. Id 4 is always the third row.
        switch (menuItems[selectedIndex]) {
            case 0: // '\0'
            case 2: // '\002'
                cursorY = 69;
                break;

            case 1: // '\001'
            case 3: // '\003'
                cursorY = 87;
                break;

            case 4: // '\004'
                cursorY = 105;
                break;
        }
    }

    private void handleInput() {
        int key;

        // Key codes map to actions: -1 up, -2 down, -3 and -4 lower and raise the volume, -5 or -6
        // select, -7 exit. Only one key is handled per pass.
        if ((key = screen.pollKey()) == -1)
            moveUp();
        else if (key == -2)
            moveDown();
        else if (key == -3)
            decreaseVolume();
        else if (key == -4)
            increaseVolume();
        else if (key == -5 || key == -6) {
            // After select returns, the loop below waits until pollKey reports 0, so a held select
            // key does not fire again on the next pass.
            select();
            //等待按键放开
            while (screen.pollKey() != 0) {
            }
        } else if (key == -7)
            exit();

    }

    private void moveUp() {
        selectedIndex--;
        // Wraps from the top row to index 2, the last of the three rows.
        if (selectedIndex < 0)
            selectedIndex = 2;
    }

    private void moveDown() {
        selectedIndex++;
        if (selectedIndex >= menuItems.length)
            selectedIndex = 0;
    }

    private void decreaseVolume() {
        // Acts only on the second row in mode 0 while music is on; otherwise the key does nothing.
        if (selectedIndex == 1 && TitleScreen.musicEnabled && mode == 0) {
            rightPresses = 0;
            leftPresses++;
            // Passes a growing step. Three left presses in a row pass -1, -2 and -3, and a right
            // press in between restarts the count, passing 1.
            TitleScreen.adjustVolume(-leftPresses);
        }
    }

    private void increaseVolume() {
        if (selectedIndex == 1 && TitleScreen.musicEnabled && mode == 0) {
            leftPresses = 0;
            rightPresses++;
            TitleScreen.adjustVolume(rightPresses);
        }
    }

    private void select() {
        switch (menuItems[selectedIndex]) {
            default:
                break;

            case 0: // '\0'
                // The toggle goes through setMusicEnabled, so playback is resumed or stopped along
                // with the flag.
                if (TitleScreen.musicEnabled)
                    setMusicEnabled(false);
                else
                    setMusicEnabled(true);
                break;

            case 4: // '\004'
                exit();
                break;

            // Select does nothing on the volume row; volume changes only with the left and right
            // keys.
            case 1: // '\001'
                break;

            case 2: // '\002'
                showInstructions();
                break;

            case 3: // '\003'
                showInfo();
                break;
        }
    }

    private void showInstructions() {
        TitleScreen.iconIndex[0] = 0;
        String[] textStrings = Labels.getDelimitedEntries();
        Labels.getColorPalette();
        showPlainList(textStrings);
    }

    private void showInfo() {
        TitleScreen.iconIndex[0] = 0;
        showList(Labels.getWrappedItems());
    }

    //可上下卷动的文字列表
    private void showList(String[] lines) {
        // Waits for all keys to be released first, so the select press that opened the list does
        // not close it at once.
        while (screen.pollKey() != 0) {
        }
        int top = 0;
        boolean showing = true;
        int lineHeight = TitleScreen.lineHeight;
        // visible is the number of rows that fit in 165 pixels, capped by the line count. With a
        // line height of 15 that is 11 rows, and for a 20-line text top then ranges from 0 to 9.
        int count = lines.length;
        //可见行数
        int visible = Math.min(165 / lineHeight, count);

        do {

            int key = screen.pollKey();
            graphics.setColor(0);
            graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                default:
                    break;

                case -7:
                case -5:
                    // Either close key ends the loop after this frame is drawn, and iconIndex[0]
                    // is set to 3 on the way out.
                    TitleScreen.iconIndex[0] = 3;
                    showing = false;
                    break;

                case -2:
                    top++;
                    // Undoes the step if it would scroll past the last full page, which keeps row
                    // + top below count.
                    if (top + visible > count)
                        top--;
                    break;

                case -1:
                    top--;
                    if (top < 0) {
                        top = 0;
                    }
                    break;
            }
            graphics.setColor(textColor);
            for (int row = 0; row < visible; row++) {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. Each line is centred on x 88 from
                // the title offset, one line height apart, starting 35 pixels down.
                graphics.drawString(lines[row + top], 88 + TitleScreen.offsetX, row * lineHeight + TitleScreen.offsetY + 35, 17);
            }

            //还有下文时显示向下箭头
            if (top + visible < count) {
                arrowSprite.setPosition(TitleScreen.offsetX + downArrowX, TitleScreen.offsetY + downArrowY);
                arrowSprite.setFrame(1);

                arrowSprite.paint(graphics);
            }

            //还有上文时显示向上箭头
            if (top > 0) {
                arrowSprite.setPosition(TitleScreen.offsetX + upArrowX, TitleScreen.offsetY + upArrowY);
                arrowSprite.setFrame(0);
                arrowSprite.paint(graphics);
            }

            // Unlike showPlainList, this clears the bottom area and sleeps 200 ms per frame
            // instead of 100, so it scrolls at half the rate.
            TitleScreen.clearBottomArea(graphics);
            screen.refresh();
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        } while (showing);
        return;
    }

    //白色文字的可卷动列表
    private void showPlainList(String[] lines) {
        while (screen.pollKey() != 0) {
        }
        int top = 0;
        boolean showing = true;
        int lineHeight = TitleScreen.lineHeight;
        int count = lines.length;
        //可见行数
        int visible = Math.min(165 / lineHeight, count);

        do {
            int key = screen.pollKey();
            graphics.setColor(0);
            graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                default:
                    break;

                case -7:
                case -5:
                    showing = false;
                    TitleScreen.iconIndex[0] = 3;
                    break;

                case -2:
                    top++;
                    if (top + visible > count)
                        top--;
                    break;

                case -1:
                    top--;
                    if (top < 0) {
                        top = 0;
                    }
                    break;
            }
            // The color is set to white again for each line, so these lines are white whatever
            // textColor holds.
            for (int row = 0; row < visible; row++) {
                graphics.setColor(16777215);//白色
                graphics.drawString(lines[row + top], 88 + TitleScreen.offsetX, row * lineHeight + TitleScreen.offsetY + 35, 17);
            }

            if (top + visible < count) {
                arrowSprite.setPosition(TitleScreen.offsetX + downArrowX, TitleScreen.offsetY + downArrowY);
                arrowSprite.setFrame(1);

                arrowSprite.paint(graphics);
            }
            if (top > 0) {
                arrowSprite.setPosition(TitleScreen.offsetX + upArrowX, TitleScreen.offsetY + upArrowY);
                arrowSprite.setFrame(0);
                arrowSprite.paint(graphics);
            }

            screen.refresh();
            TitleScreen.sleepMillis(100);
        } while (showing);
        return;
    }

    private void exit() {
        // Ends run's loop after the current pass. mode is never changed, so showing the other list
        // needs a new OptionMenu.
        running = false;
        GameCanvas.iconIndex[0] = 1;
        GameCanvas.iconIndex[1] = 0;

    }

    /**
     * Static, so it can be called without a menu. The flag is set first; turning music on then
     * calls TitleScreen.resumeMusic, and turning it off calls StageMap.stopSound.
     */
    public static void setMusicEnabled(boolean flag) {
        TitleScreen.musicEnabled = flag;
        if (TitleScreen.musicEnabled)
            TitleScreen.resumeMusic();
        else
            StageMap.stopSound();
    }

    public static void adjustMusicVolume(int level) {
        TitleScreen.adjustVolume(level);

    }

    public static int getVolume() {
        // Returns 0 when there is no volume control, otherwise TitleScreen.volume, which
        // drawSoundOptions treats as a value out of 100.
        if (TitleScreen.volumeControl == null) return 0;
        else return TitleScreen.volume;
    }

}
