package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

/**
 * An Action of type 3 that opens a trade panel with the stored arguments.
 */
public final class DialogAction extends Action {
    public String title;
    public String subtitle;
    public String path;
    public String text;
    public String extra;
    public String caption;
    public Vector items;
    public int firstArg;
    public int secondArg;

    public DialogAction(Vector items, String title, String subtitle, String path, String text, String extra, String caption, int firstArg, int secondArg) {
        this.items = items;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.title = title;
        this.subtitle = subtitle;
        this.path = path;
        this.text = text;
        this.extra = extra;
        this.caption = caption;
        type = 3;
    }

    public final void executeAction() {
        Vector items = this.items;
        int firstArg = this.firstArg;
        int secondArg = this.secondArg;
        String title = this.title;
        String subtitle = this.subtitle;
        String path = this.path;
        String text = this.text;
        String extra = this.extra;
        String caption = this.caption;
        TradePanel tradePanel;
        (tradePanel = new TradePanel(GameController.instance.canvas, GameController.instance.graphics, items, firstArg, secondArg, title, subtitle, path, text, extra, caption)).run();

        // Both pack collections are emptied and collected before the canvas is reset.
        RPGMIDlet.instance.pack.records.clear();
        RPGMIDlet.instance.pack.cache.clear();
        System.gc();
        GameController.instance.resetCanvas();
    }
}
