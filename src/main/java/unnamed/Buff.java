package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 狀態效果
 * One status on a combatant with its remaining rounds. The definitions are read once from
 * /text/state; the static methods are the status rules of the battle.
 */
public final class Buff
{
    public int id;
    /** 被攻擊時解除的機率（1..100） */
    public int cureChance;
    /** state_icon.png 的影格，小於0不顯示 */
    public int iconFrame;
    /** 剩餘回合數，0 = 直到解除 */
    public int rounds;
    /** bit0 無法行動, bit1 麻痺（必中）, bit2 即死, bit3 虛弱姿勢 */
    public int flags;
    /** 每回合HP變化，最大HP的百分比，負值為傷害 */
    public int hpPerTurn;
    /** 能力修正：索引（0最大HP…12魔防）與百分比 */
    public byte[] modStats;
    /**
     * modPercents[j] is the percent for stat modStats[j]; both arrays have the same length.
     */
    public int[] modPercents;
    /** 最後倒數的回合，同一回合只倒數一次 */
    private int lastRound;

    /** 狀態定義，以ID為鍵 */
    private static Hashtable definitions;

    /**
     * A new status of the given id with its full duration, or null if /text/state has no such
     * status.
     */
    private static Buff create(int id)
    {
        if(definitions == null)
            loadDefinitions();
        Buff def = (Buff)definitions.get(new Integer(id));
        if(def == null)
            return null;
        Buff buff = new Buff();
        buff.id = def.id;
        buff.cureChance = def.cureChance;
        buff.iconFrame = def.iconFrame;
        buff.rounds = def.rounds;
        buff.flags = def.flags;
        buff.hpPerTurn = def.hpPerTurn;
        // The stat arrays are the definition's own arrays, shared by every instance of this id.
        buff.modStats = def.modStats;
        buff.modPercents = def.modPercents;
        // Needs a running battle. Starting at the current round means tickBuffs does not count a
        // status down in the round it was added.
        buff.lastRound = BattleScene.current.roundCounter;
        return buff;
    }

    private static void loadDefinitions()
    {
        definitions = new Hashtable();
        InputStream in = Buff.class.getResourceAsStream("/text/state");
        if(in == null)
            return;
        DataInputStream dis = new DataInputStream(in);
        try
        {
            // A read error keeps the statuses read so far.
            int n = dis.readShort();
            for(int i = 0; i < n; i++)
            {
                Buff def = new Buff();
                def.id = dis.readInt();
                dis.readUTF(); // name
                // readByte is signed, so stored values above 127 read as negative.
                def.cureChance = dis.readByte();
                def.iconFrame = dis.readByte();
                def.rounds = dis.readByte();
                def.flags = dis.readByte();
                def.hpPerTurn = dis.readShort();
                def.modStats = new byte[dis.readByte()];
                def.modPercents = new int[def.modStats.length];
                for(int j = 0; j < def.modStats.length; j++)
                {
                    def.modStats[j] = dis.readByte();
                    def.modPercents[j] = dis.readShort();
                }
                definitions.put(new Integer(def.id), def);
            }
        }
        catch(IOException ioexception)
        {
            System.err.println("state read err!!");
            ioexception.printStackTrace();
        }
        try
        {
            dis.close();
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
        }
    }

    /**
     * Removes each status of removeIds with its rate, then adds each status of addIds with its
     * rate (1..100 roll); a status already present gets its full duration again. Either id list
     * may be null. A status the target resists (its Role resistedStatusIds) is not added and sets
     * Battle.resisted, which BattleScene shows as the immune label.
     */
    public static void apply(Combatant target, int[] removeIds, byte[] removeRates, int[] addIds, byte[] addRates)
    {
        Vector buffs = target.buffs;
        if(removeIds != null)
            for(int i = 0; i < removeIds.length; i++)
            {
                // A roll above the rate skips. Rate 100 always passes and rate 0 never does.
                if(roll() > removeRates[i])
                    continue;
                // The loop runs backward so a removal does not skip the next entry. Every copy of
                // the id goes.
                for(int j = buffs.size() - 1; j >= 0; j--)
                    if(((Buff)buffs.elementAt(j)).id == removeIds[i])
                        buffs.removeElementAt(j);
            }

        if(addIds != null)
            for(int i = 0; i < addIds.length; i++)
            {
                // Resistance is checked before the roll, so resisted is set even when the roll
                // would have failed.
                if(resists(target.character, addIds[i]))
                {
                    Battle.resisted = true;
                    continue;
                }
                if(roll() > addRates[i])
                    continue;
                Buff buff = create(addIds[i]);
                if(buff == null)
                    continue;
                // The status is replaced rather than stacked, so at most one status per id
                // remains.
                for(int j = buffs.size() - 1; j >= 0; j--)
                    if(((Buff)buffs.elementAt(j)).id == buff.id)
                        buffs.removeElementAt(j);
                buffs.addElement(buff);
            }
    }

    private static boolean resists(Role role, int id)
    {
        if(role == null || role.resistedStatusIds == null)
            return false;
        for(int i = 0; i < role.resistedStatusIds.length; i++)
            if(role.resistedStatusIds[i] == id)
                return true;
        return false;
    }

    /** 1..100 */
    private static int roll()
    {
        // >>> 16 keeps the top 16 bits as a non-negative value, so % 100 gives 0..99.
        return (Rng.rng.nextInt() >>> 16) % 100 + 1;
    }

    /**
     * The percent all statuses give stat index stat, 100 when none changes it; two statuses
     * multiply, e.g. 80 and 50 give 40.
     */
    public static int getModifier(Vector buffs, int stat)
    {
        int percent = 100;
        for(int i = 0; i < buffs.size(); i++)
        {
            Buff buff = (Buff)buffs.elementAt(i);
            for(int j = 0; j < buff.modStats.length; j++)
                if(buff.modStats[j] == stat)
                    percent = percent * buff.modPercents[j] / 100;
        }
        return percent;
    }

    /**
     * True if any status has one of the bits of flag; flag 1 = cannot act.
     */
    public static boolean hasBuff(Vector buffs, int flag)
    {
        for(int i = 0; i < buffs.size(); i++)
            if((((Buff)buffs.elementAt(i)).flags & flag) != 0)
                return true;
        return false;
    }

    /** 麻痺：普通攻擊必中 */
    public static boolean isParalyzed(Vector buffs)
    {
        return hasBuff(buffs, 2);
    }

    public static boolean isInstantDeath(Vector buffs)
    {
        return hasBuff(buffs, 4);
    }

    /** 強制瀕死姿勢 */
    public static boolean isWeakened(Vector buffs)
    {
        return hasBuff(buffs, 8);
    }

    /**
     * Applies the per-turn HP change of all statuses (percent of max HP, at least 1 point) to a
     * living unit and returns it as damage: positive for a loss, negative for a gain, 0 for none.
     */
    public static int turnDamage(Combatant unit)
    {
        // character.maxHp holds the current HP, so a unit with none left takes no change.
        if(unit.character.maxHp <= 0)
            return 0;
        int percent = 0;
        for(int i = 0; i < unit.buffs.size(); i++)
            percent += ((Buff)unit.buffs.elementAt(i)).hpPerTurn;
        if(percent == 0)
            return 0;
        // Max HP 250 at -3 percent gives -7 (truncated toward zero), returned as 7 damage. Max HP
        // 20 at -3 percent gives 0, which becomes -1.
        int change = unit.getMaxHp() * percent / 100;
        if(change == 0)
            change = percent < 0 ? -1 : 1;
        // The change goes to the current HP, and clampHpMp is called after it.
        unit.character.maxHp += change;
        unit.clampHpMp();
        return -change;
    }

    /**
     * Counts every status down once per round and drops those whose rounds run out; statuses
     * without a duration stay until cured.
     */
    public static void tickBuffs(Vector buffs, int round)
    {
        for(int i = buffs.size() - 1; i >= 0; i--)
        {
            Buff buff = (Buff)buffs.elementAt(i);
            // A round already counted is skipped, so several calls in one round count down only
            // once.
            if(buff.lastRound == round)
                continue;
            buff.lastRound = round;
            // A status with rounds 0 never reaches the decrement, so it stays.
            if(buff.rounds > 0 && --buff.rounds == 0)
                buffs.removeElementAt(i);
        }
    }
}
