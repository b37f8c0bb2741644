package unnamed;

import static unnamed.MapWalkTest.*;
import static unnamed.Player.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import current.RPGMIDlet;

/**
 * One play-through of the village's events: NPCs that talk, wander and walk routes, a move route,
 * a conditional branch with a variable, a choice, a chest, effects with a common event, party
 * join/leave, shop, save point, the two soft-key menus, the web link and the end of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventsTest {
    @Test
    public void playTheVillage() throws Throwable {
        // "playTheVillage" sorts before "rulesAfterwards"; the rules wait for the title that
        // follows this game's end.
        Play.run("unnamed.MapEventsTest", "play");
    }

    /** Rules the events rest on, in a new game started from the title after the end. */
    @Test
    public void rulesAfterwards() throws Throwable {
        Play.run("unnamed.MapEventsTest", "rules");
    }

    static Zone zone(int id) {
        for (int i = 0; i < game().stage.sections.size(); i++) {
            Zone z = (Zone) game().stage.sections.elementAt(i);
            if (z.id == id) return z;
        }
        // A missing zone fails the test at once instead of a null later.
        throw new AssertionError("no zone " + id);
    }

    static int gold() {
        return RPGMIDlet.instance.pack.gold;
    }

    /** Faces the tile in direction key (blocked there by an NPC) and talks. */
    static void talk(int key) throws InterruptedException {
        // The blocked tile turns the hero without moving it, so fire talks to the NPC there.
        press(key);
        press(FIRE);
    }

    /** Presses key until the blocking screen "Class.method" is closed. */
    static void leave(String method, int key) throws InterruptedException {
        for (int i = 0; i < 10 && Screens.in(method); i++) press(key);
        check(!Screens.in(method), method + " closed");
    }

    static void play() throws Exception {
        newGame();
        Thread.sleep(500);
        check(RPGMIDlet.instance.roleManger.findRole(1).alive && game().config.flagTable[0], "the start event ran once");
        // Later checks read this array, so they see the game's changes only while it keeps the
        // same table.
        int[] counters = game().config.counterTable;

        // the wanderer stays in its pen and moves; the patrol walks its route along row 16
        Zone wanderer = zone(8), patrol = zone(9);
        // Tile packed as x x 100 + y, unique while y stays below 100.
        int w0 = wanderer.sprite.tileX * 100 + wanderer.sprite.tileY;
        boolean moved = false, patrolled = false;
        // Up to 60 samples of 200 ms, about 12 s.
        for (int i = 0; i < 60 && !(moved && patrolled); i++) {
            Thread.sleep(200);
            moved |= wanderer.sprite.tileX * 100 + wanderer.sprite.tileY != w0;
            patrolled |= patrol.sprite.tileX == 6;
            // The pen spans tiles 15 to 17 on both axes.
            check(wanderer.sprite.tileX > 14 && wanderer.sprite.tileX < 18 && wanderer.sprite.tileY > 14 && wanderer.sprite.tileY < 18, "wanderer in its pen");
        }
        check(moved && patrolled, "the wanderer moved, the patrol reached (6,16)");

        // the conditional branch at (5,12): no money yet, so variable 1 is set to 1
        press(DOWN, 2);
        press(LEFT, 2);
        check(gold() < 100, "little money at the start");
        talk(DOWN);
        read();
        Thread.sleep(300);
        check(counters[1] == 1, "fail branch: variable 1 = " + counters[1]);

        // the guard at (3,12) steps aside along its move route
        press(LEFT, 2);
        talk(DOWN);
        read();
        waitFor("the guard's route", new Check() { public boolean ok() { return zone(10).sprite.tileX == 2; } });
        // tileMarks is indexed row first: tile (3,12) is [12][3].
        check(game().stage.tileMarks[12][3] == 0 && game().stage.tileMarks[12][2] == 1, "the guard's tile marks moved with it");

        // effects: picture, scrolling image, tints and fades, vibration, weather, missing sounds,
        // an effect animation, a pose, a sprite change, the intro and a common event
        press(RIGHT, 4);
        talk(DOWN);
        read();
        Screens.waitIn("ScriptAction.playOpenIntro");
        press(FIRE);
        read(); // the common event's message
        read();
        waitFor("the effects' end", new Check() { public boolean ok() { return !Screens.in("MapEvent.runEvents"); } });
        GameController g = game();
        check(g.overlay == null && g.layers == null && g.effectData == null && g.mode == 0, "every effect cleared");
        check("npc.png".equals(zone(12).sprite.imageName) && counters[2] == 3, "sprite changed, common event ran");

        // party join and leave at (9,12)
        press(RIGHT, 2);
        talk(DOWN);
        read();
        Thread.sleep(300);
        check(RPGMIDlet.instance.roleManger.findRole(2).alive, "role 2 joined");
        press(FIRE);
        read();
        Thread.sleep(300);
        check(!RPGMIDlet.instance.roleManger.findRole(2).alive, "role 2 left");

        // the chest at (10,8): 2 potions and 100 gold once, then zone flag 0 shows it empty
        press(RIGHT, 2);
        press(UP, 3);
        int gold = gold(), pots = Screens.count(1100001);
        talk(LEFT);
        read();
        Thread.sleep(300);
        // Bit 0 of zone 2's flags is the flag that turns the chest empty.
        check(gold() == gold + 100 && Screens.count(1100001) == pots + 2 && (game().stage.zoneFlags[2] & 1) != 0, "chest opened");
        press(FIRE);
        read();
        Thread.sleep(300);
        check(gold() == gold + 100 && Screens.count(1100001) == pots + 2, "the chest is empty now");

        // the choice at (9,7): first option 50 gold, second a potion
        press(UP);
        press(LEFT);
        talk(LEFT);
        read();
        Screens.waitIn("ChoiceAction.run");
        press(FIRE);
        read();
        Thread.sleep(300);
        // 100 from the chest plus 50 from the first option.
        check(gold() == gold + 150, "first option: 50 gold");
        press(FIRE);
        read();
        Screens.waitIn("ChoiceAction.run");
        press(DOWN);
        press(FIRE);
        read();
        Thread.sleep(300);
        check(Screens.count(1100001) == pots + 3 && gold() == gold + 150, "second option: a potion");

        // the chief at (7,7) talks with his portrait and turns to the hero
        press(UP);
        press(LEFT, 3);
        talk(DOWN);
        Screens.waitIn("Initializer.playText");
        check(game().imageCache.get("/images/face_npc.png") != null && zone(0).sprite.facing == 3, "portrait shown, chief faces up");
        read();
        read();

        // the conditional branch again, now with money: +10 twice, then the trigger on variable 1 >= 20
        press(LEFT, 2);
        press(DOWN, 5);
        for (int i = 0; i < 2; i++) {
            talk(DOWN);
            read();
        }
        Thread.sleep(300);
        // 1 from the fail branch plus 10 twice.
        check(counters[1] == 21, "pass branch twice: variable 1 = " + counters[1]);
        press(FIRE);
        read();
        Thread.sleep(300);
        // Still 21: the trigger on variable 1 >= 20 now runs instead of the branch, so nothing is
        // added.
        check(counters[1] == 21, "the variable's trigger took over");

        // shop (4,7) opens and closes; the save point (2,7) saves
        press(UP, 3);
        press(LEFT);
        talk(UP);
        Screens.waitIn("TradePanel.run");
        leave("TradePanel.run", RIGHT_SOFT);
        press(LEFT, 2);
        talk(UP);
        read();
        waitFor("the save", new Check() { public boolean ok() { return !Screens.in("MapEvent.runEvents"); } });
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores returns null when no record store exists.
        check(stores != null && java.util.Arrays.asList(stores).contains(GameData.saveName), "saved to the record store");

        // right soft key: status menu; left soft key: purchase menu
        press(RIGHT_SOFT);
        Screens.waitIn("ArrowAssets.runLoop");
        leave("ArrowAssets.runLoop", RIGHT_SOFT);
        press(LEFT_SOFT);
        Screens.waitIn("GameController.runMenuLoop");
        leave("GameController.runMenuLoop", RIGHT_SOFT);

        // the web link at (11,12), then the end of the game at (13,12)
        press(DOWN, 3);
        press(RIGHT, 9);
        talk(DOWN);
        read();
        Thread.sleep(500);
        // The web link must not stop the game loop.
        check(game().running, "the game goes on after the web link");
        press(RIGHT, 2);
        talk(DOWN);
        read();
        Screens.waitIn("ScriptAction.showCenteredText");
        press(FIRE);
        waitFor("the game loop's end", new Check() { public boolean ok() { return !game().running; } });
        check(MapEvent.eventsHalted, "events halted");
    }

    /** An event step of the given kind read from the map-script fields (ints, booleans, strings). */
    static ScriptAction step(int kind, Object[] fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < fields.length; i++) {
            // The fields must match, in order and type, what ScriptAction reads for that kind:
            // writeInt 4 bytes, writeBoolean 1, writeUTF a length-prefixed string.
            if (fields[i] instanceof Integer) out.writeInt(((Integer) fields[i]).intValue());
            else if (fields[i] instanceof Boolean) out.writeBoolean(((Boolean) fields[i]).booleanValue());
            else out.writeUTF((String) fields[i]);
        }
        return new ScriptAction(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) kind);
    }

    static Vector list(ScriptAction a) {
        Vector v = new Vector();
        v.addElement(a);
        return v;
    }

    /** Runs a conditional branch; true if its pass list ran (switch 50), false if its fail list (51). */
    static boolean branch(EventHandler h) throws Exception {
        boolean[] flags = game().config.flagTable;
        // Both cleared first, so a flag left from an earlier call can't count as this run.
        flags[50] = flags[51] = false;
        h.passList = list(step(6, new Object[] {new Integer(50), Boolean.TRUE}));
        h.failList = list(step(6, new Object[] {new Integer(51), Boolean.TRUE}));
        h.evaluate(new MapEvent((byte) 0, (short) -1));
        check(flags[50] != flags[51], "exactly one list ran");
        return flags[50];
    }

    static void rules() throws Exception {
        // GameController.instance is null again only once the game of playTheVillage has ended.
        waitFor("the title", new Check() { public boolean ok() { return GameController.instance == null; } });
        newGame();
        Thread.sleep(500);
        // per-zone flags: each of the four bits is set and cleared alone (the chest's zone 2, fresh in a new game)
        Zone chest = zone(2);
        // Each pair is {bit, set}.
        int[][] ops = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {1, 0}, {3, 0}, {0, 0}};
        // Set 0 to 3 gives 0x0F; clearing 1 gives 0x0D, then 3 gives 0x05, then 0 leaves 0x04.
        int[] want = {0x01, 0x03, 0x07, 0x0F, 0x0D, 0x05, 0x04};
        for (int i = 0; i < ops.length; i++) {
            step(8, new Object[] {new Integer(ops[i][0]), Boolean.valueOf(ops[i][1] == 1)}).setTileFlags(chest);
            check(game().stage.zoneFlags[2] == want[i], "zone flags " + Integer.toHexString(game().stage.zoneFlags[2]) + " after op " + i);
        }
        // Only bit 2 is left, so flag 0 reads clear and flag 2 set.
        check(!chest.hasFlag(0) && chest.hasFlag(2), "the trigger condition reads the same bits");

        // variables: set, add, subtract, multiply, divide, remainder; a random operand stays in its range
        int[] c = game().config.counterTable;
        // Ops 0 to 5 in turn, each with a constant operand.
        int[][] var = {{0, 7}, {1, 5}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
        // 7, 7 + 5 = 12, 12 - 2 = 10, 10 x 3 = 30, 30 / 4 = 7 in integer division, 7 % 5 = 2.
        int[] after = {7, 12, 10, 30, 7, 2};
        for (int i = 0; i < var.length; i++) {
            step(7, new Object[] {new Integer(3), new Integer(var[i][0]), new Integer(0), new Integer(var[i][1]), new Integer(0)}).applyVariableOp();
            check(c[3] == after[i], "variable op " + var[i][0] + " gives " + c[3]);
        }
        for (int i = 0; i < 30; i++) {
            // Source 2 draws from the fourth field up to the fifth, both ends included.
            step(7, new Object[] {new Integer(3), new Integer(0), new Integer(2), new Integer(3), new Integer(5)}).applyVariableOp();
            check(c[3] >= 3 && c[3] <= 5, "random 3..5: " + c[3]);
        }

        // conditional branches: goods count and level strictly above, gold at least, switch on
        step(15, new Object[] {new Integer(1100001), Boolean.TRUE, new Integer(0), new Integer(2)}).updateItem();
        int pots = Screens.count(1100001);
        // Strictly above: pots - 1 passes, pots fails.
        check(branch(new EventHandler(null, null, 1100001, pots - 1, (byte) 0)) && !branch(new EventHandler(null, null, 1100001, pots, (byte) 0)), "goods count > n");
        int level = RPGMIDlet.instance.roleManger.findRole(1).level;
        check(branch(new EventHandler(null, null, 1, level - 1, (byte) 2)) && !branch(new EventHandler(null, null, 1, level, (byte) 2)), "level > n");
        // At least: the current gold passes, one more fails.
        check(branch(new EventHandler(null, null, gold(), (byte) 5)) && !branch(new EventHandler(null, null, gold() + 1, (byte) 5)), "gold >= n");
        game().config.flagTable[7] = true;
        check(branch(new EventHandler(null, null, 7, (byte) 7)) && !branch(new EventHandler(null, null, 8, (byte) 7)), "switch on");

        // a jump (move-route command 9) lands the web link NPC on (11,13) and draws it there
        Actor npc = zone(14).sprite;
        npc.moveToTile(0, 1, false);
        // Drawn within 8 px of (176, 192), that is 11 x 16 and 12 x 16.
        check(npc.tileY == 13 && Math.abs(npc.getX() - 11 * 16) <= 8 && Math.abs(npc.getY() - 12 * 16) <= 8, "jumped, drawn at " + npc.getX() + "," + npc.getY());

        // a message shows one character per reveal time, here 300 ms, longer than a frame; a text
        // ending in a run of separators splits into its lines
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeUTF("一二三四五六");
        out.writeInt(300);
        out.writeBoolean(true);
        out.writeInt(2);
        out.writeInt(0);
        Initializer text = new Initializer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        game().paused = true; // no key waits, as with the script's auto text
        long start = System.currentTimeMillis();
        text.playText();
        game().paused = false;
        long took = System.currentTimeMillis() - start;
        // Six characters leave five gaps of 300 ms, so 1500 ms is the lower bound.
        check(took >= 5 * 300, "six characters at 300 ms took " + took + " ms");
        // A width of 1000 keeps any wrap from splitting the text; the trailing run of separators
        // adds no empty line.
        String[] lines = TitleScreen.wrapText("一$二$$$", '$', 1000);
        check(lines.length == 2 && "二".equals(lines[1]), "split at the separators");

        // a hidden zone the hero faces follows it: with the chief on the right, the hero steps
        // into its tile and the chief onto the free tile beyond
        press(LEFT);
        press(UP, 2);
        at(6, 7, "beside the chief");
        // Hidden makes the chief count as a hidden zone the hero can face and push.
        zone(0).sprite.hidden = true;
        press(RIGHT);
        press(FIRE);
        check(game().hero.follower == zone(0), "the chief follows");
        press(RIGHT);
        Thread.sleep(300);
        at(7, 7, "pushed right");
        check(zone(0).sprite.tileX == 8, "the chief on (8,7)");
    }
}
