/*
 * Runs the battle formulas against the game's loaded hero, monster, skill and status data by
 * calling Battle, Buff, Role and EventCommand directly rather than through key presses. The JUnit
 * method hands control to Play.run, which names the method all; all starts a new game so the
 * tables exist, seeds the shared random generator and then runs six checks in a fixed order. Each
 * check builds its own combatants through unit and, where a skill or enemy list is read from a
 * scene, a BattleScene through scene. Every expectation is reported through Player.check.
 */
package unnamed;

import static unnamed.Player.check;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import current.RPGMIDlet;

/**
 * The battle rules on the game's data (hero 1, slime 1001, slime king 1002, skills and states),
 * called directly inside the MIDlet's class loader.
 */
public class BattleRulesTest {
    @Test
    public void rules() throws Throwable {
        Play.run("unnamed.BattleRulesTest", "all");
    }

    /**
     * Wraps a role in a fresh Combatant with only its character and side set; this class uses side
     * 0 for the party and side 1 for monsters.
     */
    static Combatant unit(Role role, int side) {
        Combatant c = new Combatant();
        c.character = role;
        c.side = side;
        return c;
    }

    static BattleScene scene() {
        // The 8x8 image supplies an off-screen Graphics, so the scene built here draws nowhere
        // visible.
        return new BattleScene(RPGMIDlet.instance.titleScreen, Image.createImage(8, 8).getGraphics(), new int[] {2});
    }

    static void all() throws Exception {
        Player.newGame(); // the game's tables are loaded
        // Seed 1 makes the rolls repeatable; all six checks draw from the same generator, so
        // reordering the calls below changes the rolls each one sees.
        Rng.rng.setSeed(1);
        hitCritAndDamage();
        skillsAndHealing();
        statuses();
        levelUp();
        escape();
        statEvents();
    }

    /** Hit = hit - evasion, paralysis always hit, crits double, damage about (AP - DP/2)/2. */
    static void hitCritAndDamage() {
        BattleScene scene = scene();
        Battle battle = new Battle();
        Combatant hero = unit(StageLoader.create().loadHero(1), 0);
        Combatant slime = unit(BattleScene.loadMonster(1001), 1);
        hero.actionType = 0;
        hero.skillId = 1;
        scene.activeSkill = new Skill(1);
        // Example: AP 30 and DP 10 give BP (30 - 10/2)/2 = 12, so a normal hit must land in
        // 11..13.
        int ap = hero.character.calcStrength() + hero.character.calcDefence();
        int dp = slime.character.calcMagicAttack() + slime.character.calcMagicDefence();
        int bp = (ap - dp / 2) / 2;
        hero.character.baseEvade = 0; // the lowest crit rate (1 %)
        for (int i = 0; i < 20; i++) {
            // maxHp serves as the current HP here; resetting it each pass keeps the slime alive
            // and the expected HP at 24 minus this hit.
            slime.character.maxHp = 24;
            battle.attack(hero, slime);
            if (battle.hit) {
                int k = battle.critical ? 2 : 1;
                // A critical doubles the whole band: with BP 12 a crit must land in 22..26.
                check(battle.damage >= k * (bp - 1) && battle.damage <= k * (bp + 1), "damage " + battle.damage + " near BP " + bp);
                check(slime.character.maxHp == 24 - battle.damage, "damage taken from the current HP");
            } else {
                check(battle.damage == 0 && slime.character.maxHp == 24, "a miss does nothing");
            }
        }
        hero.character.baseEvade = 100;
        battle.attack(hero, slime);
        // With baseEvade at 100 every hit that lands must be critical, so only a miss may skip the
        // doubled damage.
        check(!battle.hit || battle.critical && battle.damage >= 2 * (bp - 1), "a rate of 100 always crits, double damage");
        hero.character.baseLuck = -200; // hit far below the slime's evasion
        battle.attack(hero, slime);
        check(!battle.hit, "hit - evasion below 0 never hits");
        // The nulls remove nothing; status 3 is added at rate 100.
        Buff.apply(slime, null, null, new int[] {3}, new byte[] {100});
        battle.attack(hero, slime);
        check(battle.hit, "a paralysed target is always hit");
    }

    /** Skill damage: power scaled by magic, cut by magic defence %; negative power heals; MP. */
    static void skillsAndHealing() {
        BattleScene scene = scene();
        Battle battle = new Battle();
        Combatant hero = unit(StageLoader.create().loadHero(1), 0);
        Combatant king = unit(BattleScene.loadMonster(1002), 1);
        hero.actionType = 1;
        hero.skillId = 5;
        scene.activeSkill = new Skill(5);
        // Power 14 grows by the wisdom percent, e.g. wisdom 20 gives 14 * 120 / 100 = 16; the
        // check then allows ±10% of that, cut by the king's defence percent.
        int base = 14 * (100 + hero.character.calcWisdom()) / 100;
        int mdef = king.character.calcSpeed();
        battle.attack(hero, king);
        check(battle.hit, "skills always hit");
        check(battle.damage >= (base - base / 10) * (100 - mdef) / 100 - 1 && battle.damage <= (base + base / 10) * (100 - mdef) / 100,
            "fireball damage " + battle.damage + " from power 14 +-10% less " + mdef + "%");
        check(king.character.maxHp == 50 - battle.damage, "king HP");
        // the king resists weakness (status 2): the immune flag is set, no status is added
        for (int i = 0; i < 5; i++) battle.useSkill(hero, king);
        check(Battle.resisted && king.buffs.isEmpty(), "immune to weakness");

        hero.skillId = 2;
        scene.activeSkill = new Skill(2);
        hero.character.maxHp = 10;
        // Skill 2 cast on the hero itself: a negative damage heals, so HP 10 rises by its absolute
        // value.
        battle.attack(hero, hero);
        check(battle.damage < 0 && hero.character.maxHp == 10 - battle.damage, "heal raises HP");
        hero.update();
        check(hero.character.maxHp <= hero.getMaxHp(), "healing stops at max HP");
    }

    /** Statuses: cannot act, weak pose, poison per turn (at least 1), regeneration, modifiers, duration. */
    static void statuses() {
        // The scene is dropped; only its construction matters here.
        scene();
        Combatant hero = unit(StageLoader.create().loadHero(1), 0);
        Buff.apply(hero, null, null, new int[] {1, 2, 3, 5}, new byte[] {100, 100, 100, 100});
        check(hero.buffs.size() == 4, "four statuses");
        check(Buff.hasBuff(hero.buffs, 1) && Buff.isParalyzed(hero.buffs) && Buff.isWeakened(hero.buffs), "flags");
        check(Buff.getModifier(hero.buffs, 6) == 80 && Buff.getModifier(hero.buffs, 7) == 120, "modifiers");
        int max = hero.getMaxHp();
        hero.character.maxHp = max / 2;
        // Example: max 100 at HP 50: poison takes 5 and regeneration adds 10, so the returned
        // change is -5 while HP ends at 55.
        int change = Buff.turnDamage(hero); // poison -5 %, regeneration +10 %
        check(change == -(max * 5 / 100) && hero.character.maxHp == max / 2 + max * 5 / 100, "poison and regeneration per turn");
        Buff.tickBuffs(hero.buffs, 1);
        Buff.tickBuffs(hero.buffs, 1);
        check(hero.buffs.size() == 4, "one count per round");
        // The argument is a number of rounds; the checks show all four statuses lasting through
        // two single ticks, with the two 2-round ones removed after two more.
        Buff.tickBuffs(hero.buffs, 2);
        check(hero.buffs.size() == 2, "weak and paralysis (2 rounds) have run out: " + hero.buffs.size());
        Buff.apply(hero, new int[] {1}, new byte[] {100}, null, null);
        check(hero.buffs.size() == 1, "poison removed");
        Buff.apply(hero, null, null, new int[] {4}, new byte[] {100});
        check(Buff.isInstantDeath(hero.buffs), "instant death");
    }

    /** Exp up to the need (the cap) gives a level, stat gains and the skill of the learn table. */
    static void levelUp() {
        scene();
        Role hero = StageLoader.create().loadHero(1);
        Vector log = new Vector();
        // Asking for 25 stores 20, the need for level 2, so one award can raise at most one level.
        hero.setExpCap(25);
        check(hero.expCap == 20, "exp is capped at the need of the next level");
        Battle.applyLevelUp(hero, log);
        check(hero.level == 2 && hero.expCap == 0, "level 2, one level per award");
        // Right after the level-up maxHp equals calcAttack(0), the value the refill reaches.
        check(hero.baseHp == 90 && hero.maxHp == hero.calcAttack(0), "max HP of level 2, refilled");
        check(hero.getSkillIds().contains("5") && log.lastElement().toString().endsWith("火球"), "fireball learned");
        hero.setExpCap(79);
        Battle.applyLevelUp(hero, log);
        check(hero.level == 2, "79 of 80 exp is no level");
    }

    /** A battle event changes only the chosen stat, of a party role or of an enemy. */
    static void statEvents() {
        BattleScene scene = scene();
        scene.enemies = new Combatant[] {unit(BattleScene.loadMonster(1001), 1)};
        Role[] roles = {RPGMIDlet.instance.roleManger.findRole(1), scene.enemies[0].character};
        // Index 0 changes the party role through roleId 1; index 1 changes scene.enemies[0]
        // through targetIndex 0; attrType 1 selects strength.
        for (int i = 0; i < 2; i++) {
            Role r = roles[i];
            int str = r.baseStrength, spd = r.baseSpeed, agi = r.baseAgility, wis = r.baseWisdom, level = r.level;
            EventCommand e = new EventCommand(0);
            e.roleId = 1;
            e.targetIndex = 0;
            e.attrType = 1;
            e.delta = 5;
            if (i == 0) e.applyStatChange();
            else e.applyStatChangeToTarget();
            check(r.baseStrength == str + 5 && r.baseSpeed == spd && r.baseAgility == agi && r.baseWisdom == wis && r.level == level,
                "strength +5 and nothing else: " + r.baseStrength + " " + r.baseSpeed + " " + r.baseAgility + " " + r.baseWisdom + " " + r.level);
        }
    }

    /** Escape chance = 50 x own agility / other agility. */
    static void escape() {
        Combatant[] fast = {unit(StageLoader.create().loadHero(1), 0)};
        Combatant[] slow = {unit(BattleScene.loadMonster(1001), 1)};
        fast[0].character.baseAgility = 20;
        slow[0].character.baseAgility = 10;
        int wins = 0;
        // Twice the agility gives 50 x 20 / 10 = 100, so every try succeeds; the reverse gives 25,
        // about 50 of 200, and the 25..75 bounds leave room for chance.
        for (int i = 0; i < 200; i++) {
            check(Battle.checkInitiative(fast, slow), "twice the agility always escapes");
            if (Battle.checkInitiative(slow, fast)) wins++;
        }
        check(wins > 25 && wins < 75, "half the agility escapes about a quarter of the time: " + wins);
    }
}
