package unnamed;

import current.RPGMIDlet;

/**
 * Test helper, loaded by MicroEmulator's MIDlet class loader together with the game (see Play):
 * presses the phone's keys on the running MIDlet's canvas, as the host does for a player.
 */
final class Player {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean ok();
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError(what);
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (check.ok()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void press(int key) throws InterruptedException {
        TitleScreen gt = RPGMIDlet.instance.titleScreen;
        gt.keyPressed(key);
        Thread.sleep(120);
        gt.keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    /** From the splash through the title menu's first entry to the map of a new game. */
    static GameController newGame() throws Exception {
        for (int i = 0; i < 200 && !onMap(); i++) press(FIRE);
        waitFor("the map", new Check() { public boolean ok() { return onMap(); } });
        return GameController.instance;
    }

    static boolean onMap() {
        GameController game = GameController.instance;
        return game != null && game.hero != null && game.stage != null;
    }
}
