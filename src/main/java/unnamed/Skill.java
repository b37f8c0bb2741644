/*
 * Builds one skill by scanning the /text/skill resource record by record. Every record is read in
 * full, whether or not its id matches, so the stream stays lined up with the next record. The
 * first record whose id matches fills every field at once and ends the scan. A read error is
 * printed, and the defaults stay in place, because nothing is assigned until a whole record has
 * been read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 技能資料
 * A skill record read by id from /text/skill. An unknown id leaves the defaults (name "" and
 * no status lists).
 */
public final class Skill
{
    public int id;
    public String name = "";
    public String description = "";
    /** 目標種類：1單一我方, 2全體我方, 3單一倒下我方, 4全體倒下我方, 5單一敵方, 6全體敵方, 7自己, 8敵方自己 */
    public byte type;
    /** 戰鬥動畫ID */
    public int effectId;
    public int mpCost;
    /** 正值傷害，負值回復 */
    public int power;
    /** 傷害浮動百分比 */
    public int powerRange;
    /** 3/4 = 可作用於HP為0的目標 */
    public byte useType;
    /** 0 = 不顯示數字 */
    public int turns;
    public int iconFrame;
    /** 0/2 = 可在地圖上使用 */
    public byte scope;
    public boolean tinted;
    public int tintColor;
    public byte tintMode;
    /** 移除的狀態ID與機率 */
    public int[] removeIds;
    public byte[] removeRates;
    /** 附加的狀態ID與機率 */
    public int[] addIds;
    public byte[] addRates;

    public Skill(int id)
    {
        this.id = id;
        InputStream in = getClass().getResourceAsStream("/text/skill");
        // Without the resource, only id is set and every other field keeps its default.
        if(in == null)
            return;
        DataInputStream dis = new DataInputStream(in);
        try
        {
            // The count is a short. Each record holds an int id, UTF name and description, byte
            // type, int effectId, shorts for mpCost and power, bytes for range, useType, turns,
            // iconFrame and scope, a boolean tint flag, an int tint colour, a byte tint mode, and
            // then the two status lists.
            int n = dis.readShort();
            for(int i = 0; i < n; i++)
            {
                int recordId = dis.readInt();
                String recordName = dis.readUTF();
                String recordDescription = dis.readUTF();
                byte recordType = dis.readByte();
                int recordEffectId = dis.readInt();
                int recordMpCost = dis.readShort();
                int recordPower = dis.readShort();
                int recordPowerRange = dis.readByte();
                byte recordUseType = dis.readByte();
                int recordTurns = dis.readByte();
                int recordIconFrame = dis.readByte();
                byte recordScope = dis.readByte();
                boolean recordTinted = dis.readBoolean();
                int recordTintColor = dis.readInt();
                byte recordTintMode = dis.readByte();
                // Each list is a byte count followed by pairs of an int status id and a byte rate.
                // A count of 0 gives empty arrays, unlike an unknown skill, whose lists stay null.
                int[] removeIds = new int[dis.readByte()];
                byte[] removeRates = new byte[removeIds.length];
                for(int j = 0; j < removeIds.length; j++)
                {
                    removeIds[j] = dis.readInt();
                    removeRates[j] = dis.readByte();
                }
                int[] addIds = new int[dis.readByte()];
                byte[] addRates = new byte[addIds.length];
                for(int j = 0; j < addIds.length; j++)
                {
                    addIds[j] = dis.readInt();
                    addRates[j] = dis.readByte();
                }
                // Records that don't match have still been read to their end here, so the next
                // read starts at the next record's id.
                if(recordId != id)
                    continue;
                this.name = recordName;
                this.description = recordDescription;
                this.type = recordType;
                this.effectId = recordEffectId;
                this.mpCost = recordMpCost;
                this.power = recordPower;
                this.powerRange = recordPowerRange;
                this.useType = recordUseType;
                this.turns = recordTurns;
                this.iconFrame = recordIconFrame;
                this.scope = recordScope;
                this.tinted = recordTinted;
                this.tintColor = recordTintColor;
                this.tintMode = recordTintMode;
                this.removeIds = removeIds;
                this.removeRates = removeRates;
                this.addIds = addIds;
                this.addRates = addRates;
                // Only the first record with this id is used. Any later duplicates are never read.
                break;
            }
        }
        catch(IOException ioexception)
        {
            System.err.println("skill read err!!");
            ioexception.printStackTrace();
        }
        // Closing happens here whether the scan found the id, ran out of records or failed.
        try
        {
            dis.close();
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
        }
    }
}
