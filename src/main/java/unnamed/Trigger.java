/*
 * Describes one battle trigger: up to three optional conditions plus a list of EventCommands that
 * run when it fires. The constructor enables each condition whose argument is not -1 and sets
 * active if any is enabled; isSatisfied checks the enabled conditions against BattleScene.current
 * and requires all of them. update then runs each pending command once, by its slot number, and
 * clears active when no command is left pending. hasActive and countEvents work on a Vector
 * supplied by the caller.
 */
package unnamed;

import java.util.Vector;

public final class Trigger {
    private boolean hasRound = false;
    private boolean hasUnit = false;
    private boolean hasEnemy = false;
    private int round;
    private int unitId;
    private int enemyIndex;
    private int unitHpPercent;
    private int enemyHpPercent;
    public boolean active = false;
    public Vector events;

    /**
     * Passing -1 disables a condition; the HP percent argument after unit or enemyIdx is stored
     * only when that condition is enabled. With all three at -1, active stays false and
     * isSatisfied always returns false.
     */
    public Trigger(int roundNo, int unit, int unitHp, int enemyIdx, int enemyHpLim) {
        if (roundNo != -1) {
            this.hasRound = true;
            this.active = true;
            this.round = roundNo;
        }
        if (unit != -1) {
            this.hasUnit = true;
            this.active = true;
            this.unitId = unit;
            this.unitHpPercent = unitHp;
        }
        if (enemyIdx != -1) {
            this.hasEnemy = true;
            this.active = true;
            this.enemyIndex = enemyIdx;
            this.enemyHpPercent = enemyHpLim;
        }
    }

    /**
     * HP checks use an integer percent, character.maxHp * 100 / getMaxHp(), and pass when the
     * result is at most the limit. For example 30 * 100 / 120 = 25 passes a limit of 25, and 29 *
     * 100 / 120 = 24 because division truncates rather than rounds.
     */
    public final boolean isSatisfied() {
        if (!this.active) {
            return false;
        }
        boolean roundMatched = false;
        boolean unitLow = false;
        boolean enemyLow = false;
        // Exact equality, so a later round number does not satisfy the round condition.
        if (this.hasRound && BattleScene.current.roundCounter == this.round) {
            roundMatched = true;
        }
        if (this.hasUnit) {
            Combatant[] players = BattleScene.current.players;
            // Every player is scanned without breaking, so any one player with the matching roleId
            // at or below the limit is enough; if no player has that role, unitLow stays false.
            for (int i = 0; i < players.length; ++i) {
                if (players[i].character.roleId != this.unitId || players[i].character.maxHp * 100 / players[i].getMaxHp() > this.unitHpPercent) continue;
                unitLow = true;
            }
        }
        if (this.hasEnemy) {
            Combatant[] enemies = BattleScene.current.enemies;
            // enemyIndex indexes enemies directly and must be within the enemy array; getMaxHp of
            // zero would divide by zero.
            if (enemies[this.enemyIndex].character.maxHp * 100 / enemies[this.enemyIndex].getMaxHp() <= this.enemyHpPercent) {
                enemyLow = true;
            }
        }
        // Every enabled condition must hold
        return (!this.hasRound || roundMatched) & (!this.hasUnit || unitLow) & (!this.hasEnemy || enemyLow);
    }

    /**
     * The Vector is created on first use; commands keep insertion order and update runs them in
     * that order.
     */
    public final void addEvent(EventCommand cmd) {
        if (this.events == null) {
            this.events = new Vector();
        }
        this.events.addElement(cmd);
    }

    /**
     * events must have been filled through addEvent first, otherwise events is null and this
     * throws NullPointerException. Each command still marked keepAlive runs its action and is then
     * cleared, so a second call skips it.
     */
    public final void update() {
        int i;
        boolean anyAlive = false;
        for (i = 0; i < this.events.size(); ++i) {
            EventCommand command;
            if ((command = (EventCommand)this.events.elementAt(i)).keepAlive) {
                // A slot with no case, such as 14 or anything above 24, runs nothing and stays
                // keepAlive, so anyAlive stays true and the trigger remains active.
                switch (command.slot) {
                    case 0: {
                        command.endBattle();
                        command.keepAlive = false;
                        break;
                    }
                    case 1: {
                        command.showMessage();
                        command.keepAlive = false;
                        break;
                    }
                    case 2: {
                        command.playSound();
                        command.keepAlive = false;
                        break;
                    }
                    case 3: {
                        command.setBackground();
                        command.keepAlive = false;
                        break;
                    }
                    case 4: {
                        command.applyStatChange();
                        command.keepAlive = false;
                        break;
                    }
                    case 5: {
                        command.applyStatusEffect();
                        command.keepAlive = false;
                        break;
                    }
                    case 6: {
                        command.applyHealth();
                        command.keepAlive = false;
                        break;
                    }
                    case 7: {
                        command.applyMp();
                        command.keepAlive = false;
                        break;
                    }
                    case 8: {
                        command.transformEnemy();
                        command.keepAlive = false;
                        break;
                    }
                    case 9: {
                        command.replaceEquipment();
                        command.keepAlive = false;
                        break;
                    }
                    case 10: {
                        command.applyHealthToTarget();
                        command.keepAlive = false;
                        break;
                    }
                    case 11: {
                        command.applyMpToTarget();
                        command.keepAlive = false;
                        break;
                    }
                    case 12: {
                        command.toggleSkill();
                        command.keepAlive = false;
                        break;
                    }
                    case 13: {
                        command.applyStatChangeToTarget();
                        command.keepAlive = false;
                        break;
                    }
                    case 15: {
                        command.reviveEnemy();
                        command.keepAlive = false;
                        break;
                    }
                    case 16: {
                        command.applyStatusEffectToTarget();
                        command.keepAlive = false;
                        break;
                    }
                    case 17: {
                        command.restoreAll();
                        command.keepAlive = false;
                        break;
                    }
                    case 18: {
                        command.restoreTarget();
                        command.keepAlive = false;
                        break;
                    }
                    case 19: {
                        command.replaceRole();
                        command.keepAlive = false;
                        break;
                    }
                    case 20: {
                        command.playSprite();
                        command.keepAlive = false;
                        break;
                    }
                    case 21: {
                        command.playShakeAnimation();
                        command.keepAlive = false;
                        break;
                    }
                    case 22: {
                        command.applyAction();
                        command.keepAlive = false;
                        break;
                    }
                    case 23: {
                        command.lockInput();
                        command.keepAlive = false;
                        break;
                    }
                    case 24: {
                        command.unlockInput();
                        command.keepAlive = false;
                    }
                }
            }
            // Read after the switch, so a command cleared just above counts as finished in this
            // same call.
            anyAlive |= command.keepAlive;
        }
        // Once cleared, isSatisfied returns false and hasActive no longer counts this trigger.
        if (!anyAlive) {
            this.active = false;
        }
    }

    /**
     * A null vector counts as no active trigger; the scan stops at the first active one.
     */
    public static boolean hasActive(Vector triggers) {
        if (triggers == null) {
            return false;
        }
        for (int i = 0; i < triggers.size(); ++i) {
            Trigger trigger;
            if (!(trigger = (Trigger)triggers.elementAt(i)).active) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the element count of the passed Vector; a null argument throws NullPointerException.
     */
    public static int countEvents(Vector trigger) {
        return trigger.size();
    }
}
