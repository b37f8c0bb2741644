package unnamed;

import java.util.Iterator;
import java.util.Map;

import current.RPGMIDlet;

/**
 * Test helper for TitleAndSaveTest and ShopAndMenuTest (runs in the MIDlet's class loader): tells
 * which screen the game's thread is in, from its stack, and walks the hero one tile at a time.
 */
final class Screens {
    /** True while a frame of the game's own code is the given "Class.method". */
    static boolean in(String method) {
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (("unnamed." + method).equals(stack[i].getClassName() + "." + stack[i].getMethodName())) return true;
            }
        }
        return false;
    }

    static void waitIn(final String method) throws InterruptedException {
        Player.waitFor(method, new Player.Check() { public boolean ok() { return in(method); } });
    }

    static void waitOut(final String method) throws InterruptedException {
        Player.waitFor("leaving " + method, new Player.Check() { public boolean ok() { return !in(method); } });
    }

    /** From the splash to the title's main menu. */
    static void toMainMenu() throws InterruptedException {
        for (int i = 0; i < 100 && !in("TitleScreen.runMainMenu"); i++) Player.press(Player.FIRE);
        waitIn("TitleScreen.runMainMenu");
    }

    /** One key in a menu that drops keys for a few frames after each one it takes (ArrowAssets). */
    static void menuKey(int key) throws InterruptedException {
        Player.press(key);
        Thread.sleep(700);
    }

    static void menuKey(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) menuKey(key);
    }

    /** Walks one tile and waits until the hero stands still on the next one. */
    static void step(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            final Hero hero = GameController.instance.hero;
            final int x = hero.tileX, y = hero.tileY;
            Player.press(key);
            Player.waitFor("a step", new Player.Check() {
                public boolean ok() {
                    return (hero.tileX != x || hero.tileY != y) && !hero.movingUp && !hero.movingDown && !hero.movingLeft && !hero.movingRight;
                }
            });
        }
    }

    /** Fire on the tile ahead, then the fire key through the messages that follow. */
    static void talk() throws InterruptedException {
        Player.press(Player.FIRE);
        Thread.sleep(300);
        while (in("Initializer.playText")) Player.press(Player.FIRE);
    }

    /** True while the music player has started this sound file. */
    static boolean playing(String path) {
        return TitleScreen.musicPlayer != null && TitleScreen.musicPlayer.getState() == javax.microedition.media.Player.STARTED
                && path.equals(TitleScreen.currentMusic);
    }

    static Role hero() {
        return RPGMIDlet.instance.roleManger.findRole(1);
    }

    static int count(int id) {
        int[] stock = RPGMIDlet.instance.pack.findStock(id);
        return stock == null ? 0 : stock[1];
    }
}
