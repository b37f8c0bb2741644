/*
 * Reads one item record from a binary stream into public fields: identity, text, stat bonuses,
 * price, level limits and three counted lists of skills and buff changes. Labels.loadTable fills
 * the shared descriptionOverrides table by calling loadNameOverrides. That must happen before any
 * record is read, because the constructor looks up each item's name in that table and swaps in the
 * replacement description when it finds one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

//从DataInputStream获取的物品
public final class Goods {
    //物品ID
    public int id;
    //物品种类
    public byte type;
    //物品名称
    public String name;
    //物品描述
    public String description;
    //按物品名称覆盖的描述
    public static Hashtable descriptionOverrides;
    //使用后执行的脚本
    public byte scriptId;
    public short hpBonus;
    public short mpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short speedBonus;
    public short luckBonus;
    public short price;
    public boolean sellable;
    //等级下限
    public byte minLevel;
    //等级上限
    public byte maxLevel;
    //是否隐藏
    public boolean hidden;
    //附属技能
    public int skillIds[];
    public int removeBuffIds[];
    public byte removeBuffRates[];
    public int addBuffIds[];
    public byte addBuffRates[];

    public static void loadNameOverrides() {
        descriptionOverrides = new Hashtable();
        // Entries 91 to 93 of the label table each hold a name and a description joined by '&'.
        // The first two pieces become key and value, so a repeated name keeps the last
        // description.
        for (int i = 91; i < 94; i++) {
            String parts[] = TitleScreen.wrapText(Labels.strings[i], '&', 1000);
            descriptionOverrides.put(parts[0], parts[1]);
        }

    }

    public Goods(DataInputStream input)
            throws IOException {
        id = input.readInt();
        type = input.readByte();
        name = input.readUTF();
        System.out.println(new StringBuffer().append("name=").append(name).toString());
        description = input.readUTF();
        if (descriptionOverrides.containsKey(name))
            description = (String) descriptionOverrides.get(name);
        scriptId = input.readByte();
        // Fields are read in a fixed order that must match the stream layout byte for byte. Each
        // skipped short below still consumes two bytes, so dropping one of those reads would shift
        // every later field.
        hpBonus = input.readShort();
        mpBonus = input.readShort();
        //跳过五个未使用的数值
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        attackBonus = input.readShort();
        defenseBonus = input.readShort();
        //跳过两个未使用的数值
        input.readShort();
        input.readShort();
        speedBonus = input.readShort();
        luckBonus = input.readShort();
        price = input.readShort();
        sellable = input.readBoolean();
        minLevel = input.readByte();
        maxLevel = input.readByte();
        hidden = input.readBoolean();
        byte count;
        // The count is a signed byte, so at most 127 entries are read. A zero or negative count
        // reads nothing and leaves the array null, and code using these arrays must allow for
        // that.
        if ((count = input.readByte()) > 0) {
            skillIds = new int[count];
            for (int i = 0; i < count; i++)
                skillIds[i] = input.readInt();

        }
        if ((count = input.readByte()) > 0) {
            // Parallel arrays: entry i pairs an int id with a byte rate.
            removeBuffIds = new int[count];
            removeBuffRates = new byte[count];
            for (int i = 0; i < count; i++) {
                removeBuffIds[i] = input.readInt();
                removeBuffRates[i] = input.readByte();
            }

        }
        // Each entry takes five bytes, an int id then a byte rate. A count of 2 reads int, byte,
        // int, byte, which is ten bytes after the count.
        if ((count = input.readByte()) > 0) {
            addBuffIds = new int[count];
            addBuffRates = new byte[count];
            for (int i = 0; i < count; i++) {
                addBuffIds[i] = input.readInt();
                addBuffRates[i] = input.readByte();
            }
        }
    }
}
