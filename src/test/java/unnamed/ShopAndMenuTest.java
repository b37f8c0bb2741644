/*
 * Drives the running game through the shop, the status menu's pages, the purchase menu and a map
 * gate; each JUnit method hands a static method to Play.run so that it runs in the MIDlet's class
 * loader, next to the game's statics. NAME_ASCENDING together with the letter prefixes fixes the
 * order, and the scenarios share one game: only the first calls newGame, and each later one starts
 * from the hero's tile, pack and menus as the previous one left them. packStackLimits works on a
 * fresh ItemPack, and paidPurchaseKept switches Billing to paid for the purchase and then reloads
 * the bought flags with Menu.init.
 */
package unnamed;

import static unnamed.Player.*;
import static unnamed.Screens.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.Billing;
import current.RPGMIDlet;

/**
 * One play-through on map 61: the shop, the status menu's pages, the purchase menu and the
 * full-version gate; then the pack's stack rules and a paid purchase kept over a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopAndMenuTest {
    /**
     * Item ids read through count and equipIds; the chest on map 61 holds two of POTION.
     */
    static final int POTION = 1100001, ARMOUR = 1200002;

    /**
     * Renaming a prefix reorders the run, and the later scenarios then start from the wrong tile
     * or with the wrong gold.
     */
    @Test public void a_shopBuysAndSells() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "shopBuysAndSells"); }
    @Test public void b_statusMenuPages() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "statusMenuPages"); }
    @Test public void c_purchaseRefused() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "purchaseRefused"); }
    @Test public void d_fullVersionGateShut() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "fullVersionGateShut"); }
    @Test public void e_packStackLimits() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "packStackLimits"); }
    @Test public void f_paidPurchaseKept() throws Throwable { Play.run("unnamed.ShopAndMenuTest", "paidPurchaseKept"); }

    /**
     * Right presses raise the amount, fire takes it, Left and fire answer the step after it; the
     * selling panel takes the same keys, and the 1.5 s pause lets the trade settle before gold and
     * stock are checked.
     */
    static void buy(int amount) throws InterruptedException {
        press(RIGHT, amount);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        Thread.sleep(1500);
    }

    /**
     * Up 1 and Right 2 from the start (7,9) lead to (9,8), beside the chest, which leaves 100 gold
     * and 2 potions; then 100 - 20 = 80 with 3 potions, 80 - 50 = 30 with the armour, 30 is short
     * of 50, and a sold potion gives 30 + 20 = 50 with 2 left.
     */
    static void shopBuysAndSells() throws Exception {
        newGame();
        waitFor("the party", new Check() { public boolean ok() { return hero() != null && hero().alive; } });
        step(UP, 1);
        step(RIGHT, 2);
        press(RIGHT);
        talk();
        ItemPack pack = RPGMIDlet.instance.pack;
        // The shop (4,7) lists potion (20), sword, armour (50)
        step(LEFT, 5);
        press(UP);
        press(FIRE);
        waitIn("TradePanel.run");
        buy(1);
        check(pack.gold == 80 && count(POTION) == 3, "a potion bought for 20");
        // Two rows down from the potion, past the sword, is the armour.
        press(DOWN, 2);
        buy(1);
        check(pack.gold == 30 && count(ARMOUR) == 1, "the armour bought for 50");
        buy(1);
        check(pack.gold == 30 && count(ARMOUR) == 1, "too poor: nothing bought, nothing paid");
        // Leaving the buying panel opens the selling one: the potions come first
        press(RIGHT_SOFT);
        Thread.sleep(500);
        // Either frame counts as the selling panel.
        check(in("TradePanel.saleInput") || in("TradePanel.run"), "the selling panel");
        buy(1);
        check(pack.gold == 50 && count(POTION) == 2, "a potion sold for 20");
        press(RIGHT_SOFT);
        waitOut("TradePanel.run");
    }

    /**
     * System.err is captured so that a page's logged exception fails the test; finally restores it
     * even when a wait times out.
     */
    static void statusMenuPages() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Role role = hero();
            // HP is set low so that the heal shows as a rise; the check then expects 5 MP less.
            role.maxHp = 10;
            int mp = role.maxMp;
            press(RIGHT_SOFT);
            waitIn("ArrowAssets.runLoop");
            Thread.sleep(500);
            // Parameters, and the skill list below them
            menuKey(FIRE);
            menuKey(DOWN);
            menuKey(RIGHT_SOFT);
            // Skills: the hero's first field skill is the heal, on the hero
            menuKey(RIGHT);
            menuKey(FIRE, 4);
            Thread.sleep(800);
            check(role.maxHp > 10 && role.maxMp == mp - 5, "the heal skill: HP up, 5 MP paid: " + role.maxHp + " " + role.maxMp);
            int hp = role.maxHp;
            menuKey(RIGHT_SOFT, 2);
            // Items: a potion on the hero
            menuKey(RIGHT);
            menuKey(FIRE);
            menuKey(FIRE);
            menuKey(FIRE);
            Thread.sleep(800);
            // The potion adds 50, capped at calcAttack(0), and the stock drops from the 2 left
            // after the sale to 1.
            check(role.maxHp == Math.min(hp + 50, role.calcAttack(0)) && count(POTION) == 1, "a potion used: " + role.maxHp + " " + count(POTION));
            menuKey(RIGHT_SOFT);
            // Equipment: the armour into slot 1
            menuKey(RIGHT);
            menuKey(FIRE);
            menuKey(DOWN);
            menuKey(FIRE);
            menuKey(FIRE);
            check(role.equipIds[1] == ARMOUR && count(ARMOUR) == 0, "the armour put on");
            menuKey(RIGHT_SOFT);
            // System: row 3 saves and closes the menu
            menuKey(RIGHT);
            menuKey(FIRE);
            menuKey(DOWN, 3);
            menuKey(FIRE);
            waitOut("ArrowAssets.runLoop");
            // Record 8 of the save store holds the SaveEncoder bytes checked here.
            RecordStore store = RecordStore.openRecordStore(GameData.saveName, false);
            SaveEncoder player = new SaveEncoder();
            player.decode(store.getRecord(8));
            store.closeRecordStore();
            check(player.mapId == 61 && player.posX == GameController.instance.hero.tileX, "saved from the system page");
        } finally {
            System.setErr(err);
        }
        check(log.toString().indexOf("Exception") < 0, "no page failed: " + log);
    }

    /**
     * Billing has not been set to paid here, so the strong mode must stay unbought, and no pause
     * overlay may cover the purchase screen.
     */
    static void purchaseRefused() throws Exception {
        // Left soft key: the purchase menu; row 1 is the strong mode, which Billing does not pay for
        press(LEFT_SOFT);
        waitIn("GameController.runMenuLoop");
        press(DOWN);
        press(FIRE);
        waitIn("Menu.show");
        check(Menu.noSound, "no pause overlay over the purchase screen");
        press(FIRE);
        press(FIRE);
        waitOut("Menu.show");
        check(!Menu.isDone("lu_1_strong") && !GameController.strongEnabled, "unpaid: not bought");
        press(RIGHT_SOFT);
        waitOut("GameController.runMenuLoop");
    }

    /**
     * Left 3 from (4,8) is (1,8), Up 2 is (1,6), and the last Up steps toward (1,5); after the
     * refusal the hero stays at (1,6).
     */
    static void fullVersionGateShut() throws Exception {
        // Zone 16 (1,5) leads to map 64 only in the full version
        GameController game = GameController.instance;
        step(LEFT, 3);
        step(UP, 2);
        press(UP);
        waitIn("Menu.show");
        press(FIRE);
        press(FIRE);
        waitOut("Menu.show");
        Thread.sleep(500);
        check(!Menu.isDone("lu_1_zhengban"), "unpaid: no full version");
        check(game.stage.stageId == 61 && game.hero.tileX == 1 && game.hero.tileY == 6, "the hero is sent back, still on map 61");
    }

    static void packStackLimits() throws Exception {
        ItemPack pack = new ItemPack();
        // addItem returns what it took: 60 into an empty stack, then 39 to reach 99, then 0.
        check(pack.addItem(POTION, 60) == 60 && pack.addItem(POTION, 60) == 39 && pack.addItem(POTION, 1) == 0, "a stack holds 99");
        // Removing more than the 99 held still drops the entry.
        pack.removeItem(POTION, 120);
        check(pack.findStock(POTION) == null && pack.goodsEntries.size() == 0, "the entry goes at 0");
    }

    static void paidPurchaseKept() throws Exception {
        // Billing goes back to unpaid in finally so that a failing wait cannot leave the paid
        // switch on.
        Billing.setPaid(true);
        try {
            press(LEFT_SOFT);
            waitIn("GameController.runMenuLoop");
            press(DOWN);
            press(FIRE);
            waitIn("Menu.show");
            press(FIRE);
            press(FIRE);
            waitOut("Menu.show");
            press(RIGHT_SOFT);
        } finally {
            Billing.setPaid(false);
        }
        check(GameController.strongEnabled, "paid: the strong mode is on");
        // init reads the flags back, as after a restart: only the bought strong mode is set.
        Menu.init();
        check(Menu.isDone("lu_1_strong") && !Menu.isDone("lu_1_zhengban"), "the bought flag survives a restart");
    }
}
