package unnamed;

import static unnamed.MapWalkTest.*;
import static unnamed.Player.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import current.RPGMIDlet;

/**
 * One play-through that watches the screen: the effect animation of a map event (kind 13) on the
 * hero, then a random battle's poses, the attack's effect sprite at the actor, the hit sparks and
 * numbers on the target and a defeated enemy's fading tint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnimationTest {
    /**
     * The name prefixes fix the run order: battleAnimations starts no new game and walks on from
     * where mapEffect leaves the hero.
     */
    @Test public void a_mapEffect() throws Throwable { Play.run("unnamed.AnimationTest", "mapEffect"); }
    @Test public void b_battleAnimations() throws Throwable { Play.run("unnamed.AnimationTest", "battleAnimations"); }

    /** Samples the screen buffer in the background and notes what the animation classes drew where. */
    static final class Watch extends Thread {
        volatile boolean stop, mapSpark, slash, spark, numbers, fade;
        /**
         * One int per pixel of the 240 x 320 screen, row by row, as getRGB below fills it with
         * scan length 240.
         */
        final int[] px = new int[240 * 320];

        public void run() {
            while (!stop) {
                boolean map = Screens.in("AnimatedEffect.play"), anim = Screens.in("BattleAnimation.play");
                RPGMIDlet.instance.titleScreen.buffer.getRGB(px, 0, 240, 0, 0, 240, 320);
                // If an animation started or stopped while the buffer was copied, the sample can't
                // be tied to either state, so it is dropped.
                if (map != Screens.in("AnimatedEffect.play") || anim != Screens.in("BattleAnimation.play")) continue;
                BattleScene b = BattleScene.current;
                if (map) {
                    Hero h = GameController.instance.hero;
                    // A box of 56 x 64 around the hero, moved into screen space by the camera
                    // offset.
                    mapSpark |= count(h.getX() + game().cameraX - 16, h.getY() + game().cameraY - 32, 56, 64, 1) > 0;
                } else if (b != null && b.players != null && b.enemies != null && b.numberEffects != null) {
                    boolean heroActs = b.players[0].animation.isActor;
                    slash |= anim && heroActs && count(b.players[0], 0) > 0;
                    boolean fading = false;
                    // Any defeated enemy turns its sprite white, which would pass for digits in
                    // the numbers box.
                    for (int i = 0; i < b.enemyCount; i++) fading |= b.defeatedFlags[i];
                    for (int i = 0; i < b.enemyCount; i++) {
                        spark |= anim && count(b.enemies[i], 1) > 0;
                        // the tinted sprite turns white all over, where digits cover a few pixels
                        fade |= !anim && b.defeatedFlags[i] && count(b.enemies[i], 2) > 1000;
                    }
                    // the hero's hit on one enemy: its digits left of the number slot's x, about its y
                    int[] slot = b.numberEffects[0];
                    // Counted only with no animation playing and no enemy fading, so white tint
                    // pixels are never taken for damage digits.
                    numbers |= !anim && !fading && heroActs && b.numbersStarted && b.effectCount > 0 && b.attackedFlags[0] && count(slot[1] - 40, slot[2] - 30, 40, 45, 2) > 0;
                }
            }
        }

        int count(Combatant c, int kind) {
            return count(c.posX, c.posY, c.animation.width, c.animation.height, kind);
        }

        /** The box's pixels of kind 0 (whitish: the translucent slash), 1 (the yellow effect strip) or 2 (pure white: digits, a white tint). */
        int count(int x, int y, int w, int h, int kind) {
            int n = 0;
            // Bounds clamp to the screen, so a box partly off screen never indexes outside px.
            for (int j = Math.max(0, y); j < Math.min(320, y + h); j++) {
                for (int i = Math.max(0, x); i < Math.min(240, x + w); i++) {
                    int p = px[j * 240 + i], r = p >> 16 & 255, g = p >> 8 & 255, bl = p & 255;
                    // The slash test stops below 250 red, so pure white digits and tints never
                    // count as slash.
                    if (kind == 0 ? r > 180 && g > 180 && bl > 180 && r < 250 : kind == 1 ? r > 140 && g > 175 && bl < r - 40 : (p & 0xffffff) == 0xffffff) n++;
                }
            }
            return n;
        }
    }

    static void mapEffect() throws Exception {
        newGame();
        Thread.sleep(500);
        Watch watch = new Watch();
        watch.start();
        try {
            // the effects at (7,12): the strip of effect 1 plays over the hero, among the other effects
            press(DOWN, 2);
            MapEventsTest.talk(DOWN);
            read();
            Screens.waitIn("ScriptAction.playOpenIntro");
            press(FIRE);
            read();
            read();
            waitFor("the effects' end", new Check() { public boolean ok() { return !Screens.in("MapEvent.runEvents"); } });
        } finally {
            // Set in finally so the sampler ends even when a step above fails.
            watch.stop = true;
        }
        check(watch.mapSpark, "the map effect's strip was drawn at the hero");
    }

    static void battleAnimations() throws Exception {
        // A fixed seed makes the encounter and every roll the same on each run, which the colour
        // checks below depend on.
        Rng.rng.setSeed(7);
        press(UP, 4);
        press(LEFT);
        press(UP, 7);
        waitFor("map 60", new Check() { public boolean ok() { return game().stage.stageId == 60; } });
        Thread.sleep(1000);
        BattleScene b = BattleTest.walkIntoBattle();
        Watch poses = new Watch();
        // One sample on this thread while commands are awaited; this Watch is never started.
        RPGMIDlet.instance.titleScreen.buffer.getRGB(poses.px, 0, 240, 0, 0, 240, 320);
        // A pixel 16 in from the hero's corner and 20 in from the slime's, compared with the
        // colours of the normal poses.
        int hero = poses.px[(b.players[0].posY + 16) * 240 + b.players[0].posX + 16] & 0xffffff;
        int slime = poses.px[(b.enemies[0].posY + 20) * 240 + b.enemies[0].posX + 20] & 0xffffff;
        check(hero == 0x3c78e6 && slime == 0x3cc850, "the normal poses: " + Integer.toHexString(hero) + " " + Integer.toHexString(slime));
        Watch watch = new Watch();
        watch.start();
        try {
            BattleTest.fight(b);
        } finally {
            watch.stop = true;
        }
        check(b.won, "victory");
        check(watch.slash, "the attack's effect sprite at the actor");
        check(watch.spark, "the hit sparks on the target");
        check(watch.numbers, "the damage numbers");
        check(watch.fade, "a defeated enemy fades through its tint");
    }
}
