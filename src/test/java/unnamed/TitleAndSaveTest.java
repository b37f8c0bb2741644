/*
 * Three ordered scenarios run through Play.run inside the MIDlet's class loader: the title menu's
 * entries, a new game with pause and resume, then the chest, the save point, quitting to the title
 * and continuing. Each starts where the previous one stopped: the first leaves the cursor on
 * continue, and the second moves it back to new game. The last changes the hero, the pack and
 * switch 0 after saving, so continue passes only if it brings back the saved values and not the
 * later ones.
 */
package unnamed;

import static unnamed.Player.*;
import static unnamed.Screens.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import current.RPGMIDlet;

/**
 * One play-through: the title's five entries, pause and resume, a new game, the save point, quit
 * to the title and "continue", which brings back the party and the pack as saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleAndSaveTest {
    @Test public void a_titleMenuEntries() throws Throwable { Play.run("unnamed.TitleAndSaveTest", "titleMenuEntries"); }
    @Test public void b_newGameAndPause() throws Throwable { Play.run("unnamed.TitleAndSaveTest", "newGameAndPause"); }
    @Test public void c_savePointThenContinue() throws Throwable { Play.run("unnamed.TitleAndSaveTest", "savePointThenContinue"); }

    static void titleMenuEntries() throws Exception {
        toMainMenu();
        TitleScreen title = RPGMIDlet.instance.titleScreen;
        // 2 sound settings: fire on the first row turns the music off and on, Right turns it up
        press(DOWN, 2);
        press(FIRE);
        waitIn("OptionMenu.run");
        check(playing("/sound/system/title.mid"), "the title music plays");
        press(FIRE);
        check(!TitleScreen.musicEnabled && TitleScreen.musicPlayer == null, "the music row stops the music");
        // The music's restart must print nothing on System.err; the stream is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            press(FIRE);
        } finally {
            System.setErr(err);
        }
        check(playing("/sound/system/title.mid") && log.size() == 0, "the music row starts it again: " + log);
        press(DOWN);
        int volume = TitleScreen.volume;
        press(RIGHT, 3);
        // Each Right step raises the volume by 2, so three steps add 6.
        check(TitleScreen.volume == volume + 6, "the volume row: " + volume + " -> " + TitleScreen.volume);
        press(RIGHT_SOFT);
        waitOut("OptionMenu.run");
        // 3 help/about: the instructions page opens and both screens close again
        press(DOWN);
        press(FIRE);
        waitIn("OptionMenu.run");
        press(FIRE);
        waitIn("OptionMenu.showPlainList");
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitOut("OptionMenu.run");
        // 4 exit: the confirmation screen; the right soft key goes back
        press(DOWN);
        press(FIRE);
        waitIn("TitleScreen.showInfoScreen");
        press(RIGHT_SOFT);
        waitOut("TitleScreen.showInfoScreen");
        // Down wraps to 0 (new game), then 1 (continue): without a save it shows a message until a key
        press(DOWN, 2);
        check(title.menuIndex == 1, "the cursor wraps round the five entries");
        press(FIRE);
        waitIn("TitleScreen.loadGame");
        press(FIRE);
        waitOut("TitleScreen.loadGame");
        check(GameController.instance == null, "no game without a save");
    }

    static void newGameAndPause() throws Exception {
        // Up moves the cursor from continue back to new game.
        press(UP);
        GameController game = newGame();
        waitFor("the party", new Check() { public boolean ok() { return hero() != null && hero().alive; } });
        check(game.stage.stageId == 61 && game.hero.tileX == 7 && game.hero.tileY == 9, "the new game starts on map 61 at 7,9");
        TitleScreen title = RPGMIDlet.instance.titleScreen;
        // The MIDlet's pause and resume are called directly, as the host would do.
        RPGMIDlet.instance.pauseApp();
        check(title.showMessage && title.paused, "pausing shows the pause overlay");
        RPGMIDlet.instance.startApp();
        press(UP);
        // The Up press must reach the overlay only, so the hero stays on row 9.
        check(title.showMessage && game.hero.tileY == 9, "keys do not reach the map under the overlay");
        press(RIGHT_SOFT);
        check(!title.showMessage && !title.paused, "the right soft key closes the overlay");
    }

    static void savePointThenContinue() throws Exception {
        GameController game = GameController.instance;
        // The chest (10,8): 2 potions and 100 gold, and its zone flag
        step(UP, 1);
        step(RIGHT, 2);
        press(RIGHT);
        talk();
        check(RPGMIDlet.instance.pack.gold == 100 && count(1100001) == 2, "the chest gives 2 potions and 100 gold");
        Role role = hero();
        // These values are set before the save, so continue must bring them back exactly.
        role.level = 7;
        role.expCap = 1234;
        role.maxMp = 3;
        role.setEquip(1, 1200002);
        Vector skills = new Vector();
        skills.addElement("1");
        skills.addElement("3");
        role.skillIds = skills;
        RPGMIDlet.instance.pack.addItem(1200001, 2);
        role.maxHp = 33;
        // The save point (2,7)
        step(LEFT, 7);
        press(UP);
        talk();
        RecordStore store = RecordStore.openRecordStore(GameData.saveName, false);
        SaveEncoder player = new SaveEncoder();
        player.decode(store.getRecord(8));
        store.closeRecordStore();
        check(player.mapId == 61 && player.posX == 2 && player.posY == 8, "the save point writes map and position");
        // Change everything, then quit to the title from the status menu's system page (row 4)
        step(DOWN, 2);
        // None of these changes is saved: continue must show 100 gold, 33 HP and switch 0 on
        // again.
        RPGMIDlet.instance.pack.addGold(7);
        hero().maxHp = 75;
        game.config.flagTable[0] = false;
        press(RIGHT_SOFT);
        waitIn("ArrowAssets.runLoop");
        menuKey(LEFT);
        menuKey(FIRE);
        // Row 4 of the system page quits to the title, one row below the save used in
        // statusMenuPages.
        menuKey(DOWN, 4);
        menuKey(FIRE);
        waitIn("GameController.finishTitle");
        press(LEFT);
        press(FIRE);
        waitOut("TitleScreen.startGame");
        // Down then fire picks continue.
        press(DOWN);
        press(FIRE);
        waitFor("the map", new Check() { public boolean ok() { return onMap(); } });
        game = GameController.instance;
        check(game.stage.stageId == 61 && game.hero.tileX == 2 && game.hero.tileY == 8, "continue: map and position");
        check(game.config.flagTable[0], "continue: switch 0");
        check(RPGMIDlet.instance.pack.gold == 100 && count(1100001) == 2, "continue: gold and goods");
        Role back = hero();
        check(back.alive && back.maxHp == 33 && back.level == 7 && back.expCap == 1234 && back.maxMp == 3, "continue: the party");
        check(back.equipIds[1] == 1200002 && back.getEquip(1) != null && back.equipIds[0] == 1200001, "continue: equipment");
        check(back.getSkillIds().size() == 2 && "3".equals(back.getSkillIds().elementAt(1)), "continue: skills");
        check(count(1200001) == 2, "continue: equipment stock");
        // The chest must give nothing a second time: gold and potions stay as saved.
        talk();
        check(count(1100001) == 2 && RPGMIDlet.instance.pack.gold == 100, "continue: the chest stays empty");
    }
}
