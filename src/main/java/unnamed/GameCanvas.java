/*
 * Canvas that shows an off-screen buffer image, overlays optional corner icons and can cover
 * everything with a two-line message. Game code draws into buffer via getBufferGraphics, then
 * calls refresh or refreshRegion, which repaint and wait for paint to finish. Key input is
 * consumed through pollKey, which hands out pendingKey once and repeats held keys with codes -1 to
 * -4.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 遊戲畫布類別
 * 繼承Canvas，負責遊戲畫面繪製、按鍵管理、圖示指示器、訊息顯示
 */
public class GameCanvas extends Canvas
{
    /** 雙緩衝圖片 */
    public Image buffer;

    /** 已確認可執行操作的按鍵碼 */
    public int pendingKey;

    /** 目前正按壓/按住中的按鍵碼 */
    public int currentKey;

    /** 目前按鍵被按下的時間戳（毫秒） */
    public long keyPressTime;

    /** 角落指示圖示陣列 */
    public static Image[] icons;
    /** 各角位置指示圖示狀態 [左下, 右下] */
    public static int[] iconIndex;

    /** 訊息文字列 */
    public String[] messages;
    /** 是否顯示訊息 */
    public boolean showMessage;

    /**
     * 建構函式
     * 設定全螢幕模式、建立雙緩衝、初始化指示圖示陣列
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        this.buffer = Image.createImage(TitleScreen.screenWidth, TitleScreen.screenHeight);

        // iconIndex is static and reset to zeros here, so building a new canvas hides both icons.
        // icons itself is not set here.
        iconIndex = new int[2];
    }

    /**
     * 取得緩衝圖片的繪圖物件
     * @return Graphics繪圖物件
     */
    public final Graphics getBufferGraphics()
    {
        return this.buffer.getGraphics();
    }

    /**
     * 輪詢按鍵
     * 方向鍵持續按住超過400ms時視為再次按下
     * @return 按鍵碼，無則為0
     */
    public int pollKey()
    {
        switch (this.currentKey)
        {
        case -4:
        case -3:
        case -2:
        case -1:
            // keyPressTime is not updated here, so once a key has been held for 400 ms it is
            // returned on every poll until currentKey changes.
            if (System.currentTimeMillis() - this.keyPressTime >= 400L)
                this.pendingKey = this.currentKey;
            break;
        }

        int key = this.pendingKey;
        // Clearing pendingKey means each queued key is delivered only once.
        this.pendingKey = 0;
        return key;
    }

    /**
     * 刷新全螢幕
     */
    public final void refresh()
    {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // refresh returns.
        serviceRepaints();
    }

    /**
     * 刷新指定區域
     * @param x 左上角X
     * @param y 左上角Y
     * @param w 寬度
     * @param h 高度
     */
    public final void refreshRegion(int x, int y, int w, int h)
    {
        repaint(x, y, w, h);
        serviceRepaints();
    }

    /**
     * 繪製畫面
     * 包括角落指示圖示和訊息層
     * @param g Graphics繪圖物件
     */
    public void paint(Graphics g)
    {
        g.drawImage(this.buffer, 0, 0, 0);

        // 繪製左下角/右下角圖示指示器
        if (iconIndex[0] != 0) {
            // An index of 0 means no icon, and n selects icons[n-1]. Anchor 0 is top-left, so
            // subtracting the image height places it flush with the bottom edge.
            g.drawImage(icons[(iconIndex[0] - 1)], 0, TitleScreen.screenHeight - icons[(iconIndex[0] - 1)].getHeight(), 0);
        }
        if (iconIndex[1] != 0) {
            g.drawImage(icons[(iconIndex[1] - 1)], TitleScreen.screenWidth - icons[(iconIndex[1] - 1)].getWidth(), TitleScreen.screenHeight - icons[(iconIndex[1] - 1)].getHeight(), 0);
        }
        if (this.showMessage)
            drawMessage(g);
    }

    /**
     * 繪製訊息
     * 黑色背景 + 白色文字，第一行置中，第二行靠右下
     * @param g Graphics繪圖物件
     */
    public final void drawMessage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);

        g.setColor(16777215);

        // The shift binds looser than the subtraction, so x is (screenWidth - textWidth)/2.
        // Example: a 176-wide screen and a 60-wide string give 58, and y is centred the same way.
        g.drawString(this.messages[0], TitleScreen.screenWidth - g.getFont().stringWidth(this.messages[0]) >> 1, TitleScreen.screenHeight - g.getFont().getHeight() >> 1, 0);
        // The second line is right-aligned against the bottom-right corner.
        g.drawString(this.messages[1], TitleScreen.screenWidth - g.getFont().stringWidth(this.messages[1]), TitleScreen.screenHeight - g.getFont().getHeight(), 0);
    }
}
