package current;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ComponentManager;
import unnamed.ItemPack;
import unnamed.TitleScreen;

/**
 * Application entry point; the constructor publishes itself in the static instance so other code
 * can reach the running MIDlet.
 */
public class RPGMIDlet
extends MIDlet {
    public static RPGMIDlet instance = null;
    public ComponentManager roleManger;
    public ItemPack pack;
    public Display display = null;
    public TitleScreen titleScreen;

    public RPGMIDlet() {
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp runs again after every pause, so the display lookup and title screen thread are
        // created only on the first call.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.screenClosed();
        }
        // Both the first start and later resumes end here, so titleScreen must already be set by
        // screenClosed.
        this.titleScreen.resumeGame();
    }

    public void pauseApp() {
        this.titleScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Sets titleScreen to a new title screen and runs it on its own thread; the previous screen
     * object is dropped.
     */
    public void screenClosed() {
        this.titleScreen = new TitleScreen();
        Thread thread = new Thread(this.titleScreen);
        thread.start();
    }


    public ItemPack getPack() {
        return this.pack;
    }

    public void quitApp() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
