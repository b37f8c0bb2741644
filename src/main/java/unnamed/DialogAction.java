/*
 * Holds the settings for one trade dialog. When executed, it builds a TradePanel from them over
 * the game controller's canvas and graphics and runs it. After that run call returns, it empties
 * the resource pack's records and cache, requests garbage collection and resets the canvas so the
 * game screen is drawn again.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

public final class DialogAction extends Action {
    public String iconName;
    public String title;
    public String countMessage;
    public String normalMessage;
    public String lackMessage;
    public String poorMessage;
    public Vector items;
    public int mode;
    public int rate;

    public DialogAction(Vector items, String iconName, String title, String countMessage, String normalMessage, String lackMessage, String poorMessage, int mode, int rate) {
        this.items = items;
        this.mode = mode;
        this.rate = rate;
        this.iconName = iconName;
        this.title = title;
        this.countMessage = countMessage;
        this.normalMessage = normalMessage;
        this.lackMessage = lackMessage;
        this.poorMessage = poorMessage;
        type = 3;
    }

    public final void executeAction() {
        new TradePanel(GameController.instance.canvas, GameController.instance.graphics, this.items, this.mode, this.rate, this.iconName, this.title, this.countMessage, this.normalMessage, this.lackMessage, this.poorMessage).run();

        // This cleanup comes only after the panel's run returns, so the pack's loaded data is
        // dropped before the canvas is reset.
        RPGMIDlet.instance.pack.records.clear();
        RPGMIDlet.instance.pack.cache.clear();
        System.gc();
        GameController.instance.resetCanvas();
    }
}
