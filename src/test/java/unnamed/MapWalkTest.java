package unnamed;

import static unnamed.Player.*;

import org.junit.Test;

/**
 * One play-through on the maps: walking (camera, collision), the transfer to the forest and back,
 * the forest's one-time event, a random encounter and the scripted battle being started.
 */
public class MapWalkTest {
    @Test
    public void walkTheMaps() throws Throwable {
        Play.run("unnamed.MapWalkTest", "play");
    }

    static GameController game() {
        return GameController.instance;
    }

    static void at(int x, int y, String what) {
        Hero h = game().hero;
        check(h.tileX == x && h.tileY == y, what + ": hero at " + h.tileX + "," + h.tileY + ", expected " + x + "," + y);
    }

    static void waitOnMap(final int id) throws InterruptedException {
        waitFor("map " + id, new Check() { public boolean ok() { return onMap() && game().stage.stageId == id; } });
        Thread.sleep(500);
    }

    /** Waits for a message window, lets its text show, then closes it with fire. */
    static void read() throws InterruptedException {
        Screens.waitIn("Initializer.playText");
        Thread.sleep(800);
        press(FIRE);
    }

    /** Presses fire until the battle that has started is over and the map runs again. */
    static void fightToTheEnd() throws InterruptedException {
        waitFor("a battle", new Check() { public boolean ok() { return BattleScene.current != null; } });
        for (int i = 0; i < 300 && BattleScene.current != null; i++) press(FIRE);
        check(BattleScene.current == null, "the battle ended");
    }

    static void play() throws Exception {
        newGame();
        Thread.sleep(500);
        GameController g = game();
        check(g.stage.stageId == 61 && g.stage.mapWidth >= 15 && g.stage.mapHeight >= 20, "map 61 fills the screen");
        check(Screens.playing("/sound/village.mid"), "the village's music plays");
        at(7, 9, "start");
        check(g.cameraX == TitleScreen.screenWidth / 2 - g.hero.getX() - 16 && g.cameraY == 0, "camera follows the hero: " + g.cameraX + "," + g.cameraY);

        // collision: the chief at (7,7) blocks the way up; the wall at x 0 stops the walk left
        press(UP, 2);
        at(7, 8, "blocked by the chief");
        press(DOWN, 2);
        press(LEFT, 8);
        at(1, 10, "stopped by the wall");
        check(g.cameraX == 0, "camera clamped at the left edge: " + g.cameraX);
        press(RIGHT, 6);
        at(7, 10, "back");

        // the touch event at (6,1) takes the hero to the forest at (5,9) facing up
        press(UP, 2);
        press(LEFT);
        press(UP, 7);
        waitOnMap(60);
        g = game();
        at(5, 9, "arrived in the forest");
        check(g.hero.facing == 3 && g.stage.mapWidth >= 15 && g.stage.mapHeight >= 20, "facing up on a screen-sized map");
        check(Screens.playing("/sound/forest.mid"), "the forest's music plays");

        g.hero.stepLimit = Integer.MAX_VALUE; // random battles out of the way until the end
        // the one-time event at (5,6): snow, shake, tint, then switch 3 is on and it never runs again
        while (game().hero.tileX < 5) press(RIGHT);
        while (game().hero.tileX > 5) press(LEFT);
        press(UP, 3);
        read();
        waitFor("snow", new Check() { public boolean ok() { return game().mode == 1; } });
        read();
        waitFor("the event's end", new Check() { public boolean ok() { return !Screens.in("MapEvent.runEvents"); } });
        check(game().config.flagTable[3] && game().mode == 0, "switch 3 on, weather cleared");
        at(5, 6, "on the event tile");
        press(DOWN);
        press(UP);
        Thread.sleep(500);
        check(!Screens.in("MapEvent.runEvents"), "the one-time event does not run twice");

        // the scripted battle at (5,3), started by talking to the monster
        press(UP, 2);
        press(FIRE);
        read();
        fightToTheEnd();
        for (int i = 0; i < 5 && Screens.in("MapEvent.runEvents"); i++) press(FIRE);

        // back south: (5,10) takes the hero to the village at (6,2) facing down
        while (game().hero.tileY < 10 && game().stage.stageId == 60) press(DOWN);
        waitOnMap(61);
        at(6, 2, "back in the village");
        check(game().hero.facing == 0, "facing down");

        // and north again, where a random battle with the map's team starts after stepLimit steps
        press(UP);
        waitOnMap(60);
        int limit = game().hero.stepLimit;
        for (int i = 0; i < 40 && BattleScene.current == null; i++) press(i % 4 < 2 ? LEFT : RIGHT);
        check(BattleScene.current != null && game().hero.moveCount == 0, "a random battle after " + limit + " steps");
        waitFor("the battle's enemies", new Check() { public boolean ok() { return BattleScene.current.phase >= 1; } });
        check(BattleScene.current.enemyCount == 2, "team 2: two slimes");
    }
}
