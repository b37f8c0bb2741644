/*
 * Resolves one combat action at a time between two Combatant objects and also handles level-ups
 * and turn order. attack rolls hit, then critical, then damage, leaving the outcome in the hit,
 * critical and damage fields for the caller to read. useSkill applies buff changes from the
 * defender's equipment, the active skill or the active item that BattleScene.current holds. Every
 * roll uses the same 1..100 draw from Rng.rng. Damage and healing are applied straight to the
 * defender's character.maxHp, which this code uses as the running HP value.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

/**
 * 戰鬥計算類別
 * 攻擊判定（命中/暴擊）、傷害計算、Buff施加、經驗升級計算
 */
public final class Battle
{
    /** 暴擊標記 */
    public boolean critical = false;
    /** 命中標記 */
    public boolean hit = false;
    /** 造成傷害 */
    public int damage;
    /** 使用技能時重置的標記 */
    public static boolean resisted = false;

    /**
     * 普通攻擊計算
     * 首段命中判定 → 暴擊判定 → 傷害計算
     * @param attacker 攻擊方
     * @param defender 防禦方
     */
    public final void attack(Combatant attacker, Combatant defender)
    {
        System.out.println(attacker.character.name + "攻擊 " + defender.character.name);

        // ---- 首段命中判定 ----
        this.hit = false;
        // All three results are cleared before the roll, so on a miss the caller reads hit=false,
        // critical=false and damage=0 and never sees values from the previous call.
        this.critical = false;
        this.damage = 0;

        this.hit = rollHit(attacker, defender, attacker.actionType);

        try
        {
            // The critical roll must come before calcDamage, because the attack and item branches
            // of calcDamage read this.critical to double their result.
            if (this.hit)
            {
                // ---- 暴擊判定 ----
                this.critical = rollCritical(attacker, attacker.actionType);
                // ---- 傷害計算 ----
                this.damage = calcDamage(attacker, defender, attacker.actionType, attacker.skillId);
            }
        }
        catch (Exception localException)
        {
            System.err.println("second hit check err!!");
            localException.printStackTrace();
        }
    }

    /**
     * 技能使用（施加Buff/Debuff）
     * 本方法不造成傷害，只施加狀態效果
     * @param attacker 施放者
     * @param defender 目標
     */
    public final void useSkill(Combatant attacker, Combatant defender)
    {
        // resisted is static, so it is cleared on every skill use whether or not this call ever
        // sets it.
        resisted = false;

        // 依機率移除目標身上的狀態
        switch (attacker.actionType)
        {
        // A plain attack always gets a chance to strip the defender's buffs. A skill gets that
        // chance only when the active skill's power is positive.
        case 0:
            cureBuffs(defender);
            break;

        case 1:
            if (BattleScene.current.activeSkill.power > 0)
                cureBuffs(defender);
            break;
        }

        // 施加技能buff效果
        switch (attacker.actionType)
        {
        // Equipment in slot 0 takes precedence: its buff tables are used, and the active skill's
        // tables apply only when that slot is empty.
        case 0:
            Equipment slot = attacker.character.getEquip(0);
            if (slot != null)
                Buff.apply(defender, slot.removeBuffIds, slot.removeBuffRates, slot.addBuffIds, slot.addBuffRates);
            else
            {
                Skill skill = BattleScene.current.activeSkill;
                Buff.apply(defender, skill.removeIds, skill.removeRates, skill.addIds, skill.addRates);
            }
            break;

        case 1:
            Skill active = BattleScene.current.activeSkill;
            Buff.apply(defender, active.removeIds, active.removeRates, active.addIds, active.addRates);
            break;

        case 2:
            Goods activeItem = BattleScene.current.activeItem;

            Buff.apply(defender, activeItem.removeBuffIds, activeItem.removeBuffRates, activeItem.addBuffIds, activeItem.addBuffRates);
            break;
        }
    }

    /**
     * 暴擊判定
     * @param attacker 攻擊方
     * @param actionType 行動類型（目前只處理攻擊）
     * @return 是否暴擊
     */
    private static boolean rollCritical(Combatant attacker, byte actionType)
    {
        // (nextInt() >>> 16) yields 0..65535, so the result falls in 1..100. Example: luck 20 with
        // a modifier of 150 gives chance 30, which crits on rolls 1..30, or 30% of the time.
        int rand = (Rng.rng.nextInt() >>> 16) % 100 + 1;
        int chance = 0;
        switch (actionType)
        {
        case 0:
            chance = attacker.character.calcLuck() * Buff.getModifier(attacker.buffs, 10) / 100;
            break;

        case 1:
            chance = 0;
            break;

        case 2:
            chance = 0;
            break;
        }
        // With strongEnabled, party-side attackers (side 0) always crit, whatever the roll.
        if ((attacker.side == 0) && (GameController.strongEnabled))
            return true;
        return chance >= rand;
    }

    /**
     * 命中判定
     * @param attacker 攻擊方
     * @param defender 防禦方
     * @param actionType 行動類型
     * @return 是否命中
     */
    private static boolean rollHit(Combatant attacker, Combatant defender, byte actionType)
    {
        // Same 1..100 draw as rollCritical. A hit needs chance >= rand.
        int rand = (Rng.rng.nextInt() >>> 16) % 100 + 1;
        int chance = 0;

        System.out.println(">命中落點：" + rand);

        boolean hasParalyze = Buff.isParalyzed(defender.buffs);

        switch (actionType)
        {
        case 0:
            // A paralyzed defender is always hit by a plain attack, and the roll is skipped.
            if (hasParalyze)
                return true;
            // Example: spirit 80 at modifier 100 gives 80, and evade 20 at modifier 100 gives 20,
            // so chance is 60, which hits on rolls 1..60.
            chance = attacker.character.calcSpirit() * Buff.getModifier(attacker.buffs, 8) / 100 - defender.character.calcEvade() * Buff.getModifier(defender.buffs, 9) / 100;
            System.out.println(">>命中機率：" + chance);
            break;

        case 1:
            Skill skill = BattleScene.current.activeSkill;
            // Skills always hit, whatever their power or the defender's paralysis.
            if (skill.power >= 0)
            {
                if (hasParalyze)
                    return true;
                Buff.getModifier(attacker.buffs, 8);
                Buff.getModifier(defender.buffs, 9);
            }

            return true;

        case 2:
            Goods useItem = BattleScene.current.activeItem;
            // Items with minLevel 3 or 4 only take effect on a defender whose maxHp is 0. Items
            // with minLevel 1 or 2 only take effect on a defender above 0. Any other minLevel
            // always applies.
            if ((useItem.minLevel == 3) || (useItem.minLevel == 4))
            {
                if (defender.character.maxHp != 0)
                    return false;
            }
            else if ((useItem.minLevel == 1) || (useItem.minLevel == 2))
            {
                if (defender.character.maxHp == 0)
                    return false;
            }
            return true;
        }
        // A chance of 0 or below never hits, and 100 or above always hits.
        if (chance >= rand)
            return true;
        return false;
    }

    /**
     * 傷害計算核心
     * 攻擊總值減去一半防禦總值，再除以2得到BP，含隨機變化
     * @param attacker 攻擊方
     * @param defender 防禦方
     * @param actionType 行動類型
     * @param skillId 技能或道具ID
     * @return 傷害值
     */
    private int calcDamage(Combatant attacker, Combatant defender, byte actionType, int skillId)
    {
        int damage = 0;
        int defense = 0;
        int finalDamage = 0;
        int skillEffect = 0;
        int rawDamage = 0;

        switch (actionType)
        {
        case 0:
            int attackPower = attacker.character.calcStrength() * Buff.getModifier(attacker.buffs, 6) / 100 + attacker.character.calcDefence() * Buff.getModifier(attacker.buffs, 2) / 100;
            int defensePower = defender.character.calcMagicAttack() * Buff.getModifier(defender.buffs, 7) / 100 + defender.character.calcMagicDefence() * Buff.getModifier(defender.buffs, 3) / 100;

            // Example: attackPower 100 and defensePower 60 give attackDiff 100-30=70 and
            // effectiveAttack 35.
            int attackDiff = attackPower - defensePower / 2;
            int effectiveAttack = attackDiff / 2;

            // defensePower*4/7 in integer steps. With defensePower 60 it is 480/2/7=34.
            int damageThreshold = defensePower * 8 / 2 / 7;

            // Below the threshold, damage is only a small random value: attackPower 55 against
            // defensePower 100 (threshold 57) gives rand % 2, so 0..1. Otherwise it is
            // effectiveAttack plus two random nudges. With 35, the term (rand % 2) * (-1..1) plus
            // (-1..1) gives 33..37.
            if (attackDiff >= 0)
                if (attackPower < damageThreshold)
                    damage = (Rng.rng.nextInt() >>> 16) % (attackPower / 16 - 1 > 0 ? attackPower / 16 - 1 : 1);
                else
                    damage = effectiveAttack + (Rng.rng.nextInt() >>> 16) % (effectiveAttack > 16 ? effectiveAttack / 16 : 1) * ((Rng.rng.nextInt() >>> 16) % 3 - 1) + (Rng.rng.nextInt() >>> 16) % 3 - 1;
            else if (attackDiff < 0) {
                // A negative difference still deals 1 damage, or 2 on a critical.
                damage = 1;
            }

            if (this.critical) {
                damage *= 2;
            }

            // The clamp stops the attack branch from ever healing the defender.
            damage = damage >= 0 ? damage : 0;

            // In strong mode, enemy attackers (side 1) do half damage.
            if ((GameController.strongEnabled) && (attacker.side == 1)) {
                damage /= 2;
            }
            defender.character.maxHp = (defender.character.maxHp - damage);

            System.out.println("攻擊總值=" + attackPower + " 防禦總值=" + defensePower + " BP=" + effectiveAttack + " 傷害值=" + damage);
            finalDamage = damage;
            break;
        case 1:
            Skill skill = new Skill(skillId);
            if (skill.power > 0) {
                // Example: power 50, wisdom 20 and modifier 100 give 50*120*100/10000 = 60.
                int iSkillPowerAvg = skill.power * (100 + attacker.character.calcWisdom()) * Buff.getModifier(attacker.buffs, 11) / 10000;
                defense = defender.character.calcSpeed() * Buff.getModifier(defender.buffs, 12) / 100;
                // The defense is a percentage reduction capped at 100, where 100 cancels all
                // damage.
                if (defense > 100) defense = 100;
                damage = iSkillPowerAvg;
            } else if (skill.power < 0) {
                // A negative power yields a negative amount with no defense. Subtracting it from
                // maxHp raises HP, so the skill heals.
                rawDamage = skill.power * (100 + attacker.character.calcWisdom()) * Buff.getModifier(attacker.buffs, 11) / 10000;
                defense = 0;
                damage = rawDamage;
            }

            int iPowerRate = skill.powerRange;

            if (iPowerRate == 0) {
                skillEffect = 0;
            }
            else {
                // The variance is a uniform percentage in -powerRange..+powerRange. With range 10
                // and damage 60, the worst and best cases give 54 and 66.
                skillEffect = (Rng.rng.nextInt() >>> 16) % (iPowerRate * 2 + 1) - iPowerRate;
            }
            finalDamage = damage + damage * skillEffect / 100;

            // Example: 66 against a defense of 30 gives 66*70/100 = 46.
            int iTotalPower = finalDamage * (100 - defense) / 100;

            System.out.println("iPower = " + finalDamage + "  " + "  iMDef = " + defense + "  iTotal = " + iTotalPower);

            finalDamage = iTotalPower;

            // Unless useType is 3 or 4, a defender already at 0 is not changed, although the
            // computed amount is still returned.
            if ((skill.useType != 3) && (skill.useType != 4) && (defender.character.maxHp == 0))
                break;
            // Strong mode doubles party-side skill amounts and halves the enemy side's. For heals
            // this also scales the amount restored.
            if (GameController.strongEnabled) {
                if (attacker.side == 0)
                    finalDamage *= 2;
                else
                    finalDamage /= 2;
            }
            defender.character.maxHp = (defender.character.maxHp - finalDamage);

            break;
        case 2:
            Goods item = (RPGMIDlet.instance.pack.getGoods(skillId));

            // A positive hpBonus becomes a negative amount, so the item heals. A negative hpBonus
            // becomes damage reduced by the defender's calcMagicAttack()*attackBonus/20.
            if (item.hpBonus > 0)
                defense = -1 * item.hpBonus;
            else if (item.hpBonus < 0) {
                defense = -1 * item.hpBonus - defender.character.calcMagicAttack() * item.attackBonus / 20;
            }
            // Example: hpBonus -40, magic attack 10 and attackBonus 20 give 40-10=30. A positive
            // amount is halved to 15, or stays 30 on a critical. A heal of 50 stays -50 because
            // only positive values are halved.
            defense = defense * 20 / 20 * (this.critical ? 2 : 1) / (defense > 0 ? 2 : 1);

            int iPowerExt = 1;
            // Any value % 1 is 0, so finalDamage equals defense with no random variance.
            finalDamage = defense + defense * ((Rng.rng.nextInt() >>> 16) % iPowerExt - 0) / 100;
            defender.character.maxHp = (defender.character.maxHp - finalDamage);

            if (item.mpBonus != 0) {
                defender.character.maxMp += item.mpBonus;
            }

            // A pure MP item reports the negated MP gain as its result, for example -30 for +30
            // MP.
            if (item.hpBonus == 0)
                finalDamage = -1 * item.mpBonus;
            break;
        }

        return finalDamage;
    }

    /**
     * 依機率移除狀態
     * @param defender 防禦方Combatant
     */
    private static void cureBuffs(Combatant defender)
    {
        int i = 0;
        Vector buffs = defender.buffs;
        int total = buffs.size();
        int iRandom = 100;

        // buffs.size() runs before this null check, so a null list throws before the guard is
        // reached.
        if ((buffs != null) && (total > 0))
        {
            for (i = 0; i < total; i++)
            {
                // Each buff is removed independently, with a chance of cureChance percent, against
                // a fresh 1..100 roll.
                Buff buff = (Buff)buffs.elementAt(i);
                if (buff != null)
                    if ((iRandom = (Rng.rng.nextInt() >>> 16) % 100 + 1) <= buff.cureChance)
                    {
                        buffs.removeElementAt(i);
                        // 移除後後續元素前移，索引與總數同步調整
                        i--;
                        total--;
                    }
            }
        }
    }

    /**
     * 升級處理
     * 經驗值累積超過閾值後升級，更新各屬性數值
     * 如果升級後仍有剩餘經驗，繼續升級（連升）
     * 學會新技能記錄在log中
     * @param role 目標角色
     * @param log 升級日誌
     */
    public static void applyLevelUp(Role role, Vector log)
    {
        int[] iExpTable = null;
        boolean isAgain = false;
        int iReturn = 0;

        // The level cap is checked only here, before any level is gained. Inside the loop,
        // progress stops only on a null stats row or on too little experience.
        if (role.level >= role.levelCap)
        {
            return;
        }

        String[] sLable = Labels.getStatNames();

        do
            try
            {
                // The row for the current level gives the experience needed in element 0. A null
                // row ends the level-up.
                iExpTable = StageLoader.create().readLevelStats(role.roleId, role.level);
                if (iExpTable == null) break;

                // expCap holds the accumulated experience. Example: expCap 150 against a cost of
                // 100 leaves 50 and gains one level. A next cost of 120 then ends the loop.
                if (role.expCap >= iExpTable[0])
                {
                    role.setExpCap(role.expCap - iExpTable[0]);
                    role.level += 1;

                    // The "level up" line is logged only for the first level of a chain, and
                    // levelUpIndex records where in the log that level-up section begins, unless
                    // an earlier index is already set.
                    if (!isAgain)
                    {
                        if (BattleScene.current.levelUpIndex == 0) {
                            BattleScene.current.levelUpIndex = log.size();
                        }
                        log.addElement(role.name + Labels.getUpgradeText());
                    }

                    iExpTable = StageLoader.create().readLevelStats(role.roleId, role.level);
                    // The stats come from the new level's row. Elements 1..9 are absolute base
                    // values, so only the differences are logged.
                    role.maxExp = iExpTable[0];

                    iReturn = role.baseHp;
                    role.baseHp = iExpTable[1];
                    // HP and MP are refilled to the recalculated maxima after their base values
                    // change.
                    role.maxHp = role.calcAttack(0);
                    iReturn = role.baseHp - iReturn;
                    if (iReturn != 0) {
                        log.addElement(sLable[0] + iReturn);
                    }
                    iReturn = role.baseMp;
                    role.baseMp = iExpTable[2];
                    role.maxMp = role.calcMaxMp();
                    iReturn = role.baseMp - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[1] + iReturn);
                    }
                    iReturn = role.baseDefence;
                    role.baseDefence = iExpTable[3];
                    iReturn = role.baseDefence - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[2] + iReturn);
                    }
                    iReturn = role.baseMagicDefence;
                    role.baseMagicDefence = iExpTable[4];
                    iReturn = role.baseMagicDefence - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[3] + iReturn);
                    }
                    iReturn = role.baseAgility;
                    role.baseAgility = iExpTable[5];
                    iReturn = role.baseAgility - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[4] + iReturn);
                    }
                    iReturn = role.baseSpirit;
                    role.baseSpirit = iExpTable[6];
                    iReturn = role.baseSpirit - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[5] + iReturn);
                    }
                    iReturn = role.baseLuck;
                    role.baseLuck = iExpTable[7];
                    iReturn = role.baseLuck - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[6] + iReturn);
                    }
                    iReturn = role.baseSpeed;
                    role.baseSpeed = iExpTable[8];
                    iReturn = role.baseSpeed - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[7] + iReturn);
                    }
                    iReturn = role.baseAttack;
                    role.baseAttack = iExpTable[9];
                    iReturn = role.baseAttack - iReturn;
                    if (iReturn != 0)
                    {
                        log.addElement(sLable[8] + iReturn);
                    }

                    // Each learnTable row is read as level, new skill id and replaced skill id.
                    // Every row matching the new level is applied, so one level can teach several
                    // skills.
                    int[][] skillTable = role.learnTable;
                    if (skillTable != null)
                    {
                        for (iReturn = 0; iReturn < skillTable.length; iReturn++)
                        {
                            if (skillTable[iReturn][0] == role.level)
                            {
                                if (skillTable[iReturn][2] != 0)
                                {
                                    Skill oldSkill = new Skill(skillTable[iReturn][2]);
                                    role.removeSkill(String.valueOf(oldSkill.id));
                                }
                                Skill newSkill = new Skill(skillTable[iReturn][1]);
                                role.addSkill(String.valueOf(newSkill.id));
                                log.addElement(Labels.getText71() + newSkill.name);
                            }
                        }
                    }

                    // Setting isAgain repeats the check at the new level, which allows several
                    // levels from one call.
                    isAgain = true;
                }
                else
                    isAgain = false;
            }
            catch (Exception localException1)
            {
                // A failure leaves any fields already updated in this iteration in place and stops
                // further levels.
                localException1.printStackTrace();
                return;
            }
        while (isAgain);
    }

    /**
     * 先發權判定
     * 比較兩方平均敏捷，決定哪方先攻
     * 機率 = 50 × 我方平均敏捷 / 敵方平均敏捷
     * @param party 我方Combatant陣列
     * @param enemies 敵方Combatant陣列
     * @return true=我方先攻
     */
    public static boolean checkInitiative(Combatant[] party, Combatant[] enemies)
    {
        int i = 0;
        int partyAgility = 0;
        int enemyAgility = 0;
        for (i = 0; i < party.length; i++) {
            partyAgility += party[i].character.calcAgility();
        }
        for (i = 0; i < enemies.length; i++) {
            enemyAgility += enemies[i].character.calcAgility();
        }
        // An empty array makes this integer division throw ArithmeticException.
        partyAgility /= party.length;
        enemyAgility /= enemies.length;
        int iRandom = (Rng.rng.nextInt() >>> 16) % 100 + 1;
        int bias = 50;
        // A zero average on either side gives an even 50% chance.
        if ((partyAgility == 0) || (enemyAgility == 0))
            bias = 50;
        else
            bias = 50 * partyAgility / enemyAgility;
        // Example: party average 30 against enemy 20 gives bias 75, so the party goes first on
        // rolls 1..75. A bias of 100 or more always favours the party.
        return iRandom <= bias;
    }
}
