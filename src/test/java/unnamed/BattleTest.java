package unnamed;

import static unnamed.Player.*;
import static unnamed.Screens.hero;
import static unnamed.ShopAndMenuTest.POTION;

import org.junit.Test;

import current.RPGMIDlet;

/**
 * One play-through on map 60: a random battle won (with the command ring, a level-up and a learned
 * skill), a random battle escaped, items reserved by a party of two, the scripted battle of zone 2
 * won, and a random battle lost to the game-over screen.
 */
public class BattleTest {
    @Test
    public void battles() throws Throwable {
        Play.run("unnamed.BattleTest", "play");
    }

    /** Walks left and right on row 9 until a random battle has started and waits for commands. */
    static BattleScene walkIntoBattle() throws Exception {
        // Two steps left, two right keep the hero on its row; at most 60 presses, stopping as soon
        // as a battle exists.
        for (int i = 0; i < 60 && BattleScene.current == null; i++) press(i % 4 < 2 ? LEFT : RIGHT);
        return waitForCommands();
    }

    static BattleScene waitForCommands() throws Exception {
        waitFor("battle commands", new Check() { public boolean ok() {
            BattleScene b = BattleScene.current;
            // A few idle loops after phase 1 so the first key isn't pressed before the ring takes
            // input.
            return b != null && b.phase == 1 && b.idleLoops > 3; } });
        return BattleScene.current;
    }

    /** Presses fire (attack, first target) until the battle has ended. */
    static void fight(BattleScene b) throws Exception {
        // Capped at 400 presses so a battle that never ends fails here instead of hanging.
        for (int i = 0; i < 400 && !b.battleEnded; i++) press(FIRE);
        check(b.battleEnded, "the battle ends");
    }

    static void play() throws Exception {
        // The seed is set before newGame so the first random battle is team 2, as checked below.
        Rng.rng.setSeed(7);
        newGame();
        press(UP);
        press(LEFT);
        press(UP, 7);
        waitFor("map 60", new Check() { public boolean ok() { return GameController.instance.stage.stageId == 60; } });
        Thread.sleep(1000);

        // 1. A random battle with team 2 (two slimes); the right soft key backs out of the skill list.
        int gold = RPGMIDlet.instance.pack.gold;
        BattleScene b = walkIntoBattle();
        check(b.enemyCount == 2 && b.enemies[0].character.roleId == 1001, "team 2: two slimes");
        press(RIGHT);
        check(b.commandIndex == 1, "right selects the skill command");
        press(FIRE);
        check(b.menuState == 2, "the skill list is open");
        press(RIGHT_SOFT);
        check(b.menuState == 0, "the right soft key goes back to the ring");
        // Back from the skill command to attack, the command fight() relies on.
        press(LEFT);
        fight(b);
        check(b.won, "victory");
        // maxHp serves as the current HP; a slime at 0 or below was defeated, one above had fled.
        int killed = (b.enemies[0].character.maxHp <= 0 ? 1 : 0) + (b.enemies[1].character.maxHp <= 0 ? 1 : 0);
        check(killed > 0 && RPGMIDlet.instance.pack.gold == gold + 20 * killed, "20 gold per slime defeated, none for one that fled");
        check(hero().level == 2 && hero().getSkillIds().contains("5"), "level 2 and fireball learned: " + hero().level + " " + hero().getSkillIds());
        check(hero().maxHp == hero().calcAttack(0), "a level-up refills HP");
        waitFor("the map again", new Check() { public boolean ok() { return BattleScene.current == null; } });

        // 2. Escape (down on the ring, then fire) until it succeeds.
        b = walkIntoBattle();
        for (int i = 0; i < 60 && !b.battleEnded; i++) {
            // The ring comes back on attack each round, so escape is selected again whenever the
            // ring is shown.
            if (b.phase == 1 && b.menuState == 0) {
                press(DOWN);
                check(b.commandIndex == 3, "down selects escape");
            }
            press(FIRE);
        }
        check(b.won && b.escapeSucceeded, "escaped");
        waitFor("the map again", new Check() { public boolean ok() { return BattleScene.current == null; } });

        // 3. Role 2 joins. A potion the hero reserves comes back when role 2 escapes or starts auto
        // battle; role 2's potion of an earlier round is not handed back while it is paralysed.
        Role second = RPGMIDlet.instance.roleManger.findRole(2);
        second.alive = true;
        RPGMIDlet.instance.pack.addItem(POTION, 3);
        // Counted after the 3 are added, so every check below compares against this total.
        final int pots = Screens.count(POTION);
        for (int escapeOrAuto = 0; escapeOrAuto < 2; escapeOrAuto++) {
            b = walkIntoBattle();
            press(LEFT);
            // The hero's item command takes a potion; the active role then moves to role 2.
            press(FIRE, 3);
            check(Screens.count(POTION) == pots - 1 && b.activeIndex == 1, "the hero's potion reserved");
            // Down is escape, up is auto, for role 2.
            press(escapeOrAuto == 0 ? DOWN : UP);
            press(FIRE);
            check(Screens.count(POTION) == pots, "handed back on " + (escapeOrAuto == 0 ? "escape" : "auto battle") + ": " + Screens.count(POTION));
            for (int i = 0; i < 100 && !b.battleEnded; i++) {
                if (escapeOrAuto == 0 && b.phase == 1 && b.menuState == 0) press(DOWN);
                press(FIRE);
            }
            waitFor("the map again", new Check() { public boolean ok() { return BattleScene.current == null; } });
        }
        final BattleScene c = walkIntoBattle();
        // role 2 and the enemies paralysed: only the hero acts in round 1, so nothing cures role 2
        Buff.apply(c.players[1], null, null, new int[] {3}, new byte[] {100});
        for (int i = 0; i < c.enemyCount; i++) Buff.apply(c.enemies[i], null, null, new int[] {3}, new byte[] {100});
        press(FIRE, 2);
        press(LEFT);
        press(FIRE, 3);
        // A win in round 1 ends the wait too, so it can't hang; the check below then fails on it.
        waitFor("round 2's commands", new Check() { public boolean ok() { return c.roundCounter == 2 && c.phase == 1 && c.idleLoops > 3 || c.battleEnded; } });
        check(!c.battleEnded && !c.players[1].active && Screens.count(POTION) == pots, "role 2 is paralysed, its potion back in the pack: "
            + c.battleEnded + " " + c.players[1].active + " " + Screens.count(POTION) + " of " + pots);
        press(FIRE, 2);
        // The hero's command for round 2 starts the round; the potion count must not grow again.
        check(c.phase == 2 && Screens.count(POTION) == pots, "no potion handed back for role 2 again: " + Screens.count(POTION));
        fight(c);
        waitFor("the map again", new Check() { public boolean ok() { return BattleScene.current == null; } });

        // 4. The scripted battle of zone 2 (5,3): team 1, its round-1 message, then the win branch.
        GameController.instance.hero.stepLimit = 99; // no random battle on the way
        while (GameController.instance.hero.tileX < 5) press(RIGHT);
        while (GameController.instance.hero.tileX > 5) press(LEFT);
        press(UP, 3); // zone 1's event at (5,6): two messages, snow, shake and fade
        // Fire through the event's messages, then up until row 4; both bounded.
        for (int i = 0; i < 12 && GameController.instance.hero.tileY > 4; i++) press(i < 6 ? FIRE : UP);
        for (int i = 0; i < 10 && BattleScene.current == null; i++) press(i == 0 ? UP : FIRE);
        b = waitForCommands();
        check(b.enemyCount == 1 && b.enemies[0].character.roleId == 1002 && b.noEscape, "team 1: the slime king, no escape");
        check(Trigger.hasActive(b.triggers), "team 1 has a battle event");
        // role 2 tries to escape and goes back to the hero: both then attack, the party keeps its turns
        press(FIRE, 2);
        press(DOWN);
        press(FIRE);
        press(RIGHT_SOFT);
        // The right soft key takes role 2's choice back to the hero's command.
        check(b.activeIndex == 0, "back to the hero");
        press(FIRE, 4);
        check(b.phase == 2 && b.skipSide != 2, "no failed escape: the party acts");
        fight(b);
        check(b.won && !Trigger.hasActive(b.triggers), "the slime king is beaten; the round-1 event has run");
        waitFor("switch 2 set by the win branch", new Check() { public boolean ok() { return GameController.instance.config.flagTable[2]; } });

        // 5. Defeat: one HP left, auto battle, the revive offer refused by billing, then game over.
        second.alive = false;
        // With role 2 gone, the hero alone at 1 HP is sure to fall.
        hero().maxHp = 1;
        GameController.instance.hero.resetStepCounter();
        b = walkIntoBattle();
        press(UP);
        check(b.commandIndex == 4, "up selects auto");
        press(FIRE);
        check(b.autoBattle, "auto battle");
        Screens.waitIn("Menu.show"); // the revive offer
        fight(b);
        check(!b.won, "the party has fallen");
        waitFor("the game-over screen", new Check() { public boolean ok() { return GameController.instance.titleSprite != null; } });
        press(FIRE);
        waitFor("the game ends", new Check() { public boolean ok() { return !GameController.instance.running; } });
    }
}
