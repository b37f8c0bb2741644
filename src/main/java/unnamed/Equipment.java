package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One equipment record from /text/item; the field order in the constructor is the file layout and
 * must not change.
 */
public final class Equipment {
    public int id;
    public byte slot;
    public String name;
    public String description;
    public short hp;
    public short mp;
    public short defence;
    public short magicDefence;
    public short agility;
    public short strength;
    public short magicAttack;
    public short spirit;
    public short wisdom;
    public short luck;
    public short evade;
    public short speed;
    public short requiredLevel;
    public short rewardX;
    public short rewardY;
    public short price;
    public boolean sellable;
    public int[] roleIds;
    public int[] removeBuffIds;
    public byte[] removeBuffRates;
    public int[] addBuffIds;
    public byte[] addBuffRates;

    /**
     * Reads exactly one record and leaves the stream at the start of the next. ItemPack parses
     * every record before the match this way, so each read here must stay in file order. A stream
     * that ends midway throws IOException.
     */
    public Equipment(DataInputStream stream) throws IOException {
        this.id = stream.readInt();
        this.slot = stream.readByte();
        this.name = stream.readUTF();
        this.description = stream.readUTF();
        // The token's first two characters are a marker that gets replaced by the rest of the token
        String token = Labels.getText75();
        // Only the first occurrence of the marker is replaced. A name without the marker is kept
        // as read.
        int index = this.name.indexOf(token.substring(0, 2));
        if (index != -1) {
            StringBuffer buffer = new StringBuffer(this.name);
            buffer.delete(index, index + 2);
            // Each replacement swaps the two marker characters for the rest of the token, so the
            // string length changes by token length minus four.
            buffer.insert(index, token.substring(2, token.length()));
            this.name = buffer.toString();
        }
        // For these ids the stored name is discarded and replaced from Labels.
        switch (this.id) {
            case 1231002: 
            case 1231003: 
            case 1231004: 
            case 1231005: 
            case 1231006: {
                this.name = Labels.getTextByCode(this.id);
                break;
            }
        }
        token = Labels.getText75();
        index = description.indexOf(token.substring(0, 2));
        if (index != -1) {
            StringBuffer descBuffer = new StringBuffer(description);
            descBuffer.delete(index, index + 2);
            // The description takes only characters 2 to 3 of the token, so the token must be at
            // least four characters long.
            descBuffer.insert(index, token.substring(2, 4));
            description = descBuffer.toString();
        }
        // The stat shorts follow the two strings. The marker handling above reads nothing from the
        // stream, so moving it does not shift the layout.
        this.hp = stream.readShort();
        this.mp = stream.readShort();
        this.defence = stream.readShort();
        this.magicDefence = stream.readShort();
        this.agility = stream.readShort();
        // One short after the agility value is read and discarded to keep the stream aligned.
        stream.readShort();
        this.strength = stream.readShort();
        this.magicAttack = stream.readShort();
        this.spirit = stream.readShort();
        this.wisdom = stream.readShort();
        this.luck = stream.readShort();
        this.evade = stream.readShort();
        this.speed = stream.readShort();
        this.requiredLevel = stream.readShort();
        this.rewardX = stream.readShort();
        this.rewardY = stream.readShort();
        this.price = stream.readShort();
        this.sellable = stream.readBoolean();
        // The byte after sellable is read and dropped so that the three counts that follow line
        // up.
        stream.readByte();
        // Counts are signed bytes; zero or negative leaves the array null, so callers must check
        // for null.
        byte count = stream.readByte();
        if (count > 0) {
            this.roleIds = new int[count];
            for (int i = 0; i < count; ++i) {
                this.roleIds[i] = stream.readInt();
            }
        }
        count = stream.readByte();
        if (count > 0) {
            // Buff entries are stored as an int id followed by a rate byte, read in pairs
            // into parallel arrays.
            this.removeBuffIds = new int[count];
            this.removeBuffRates = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.removeBuffIds[i] = stream.readInt();
                this.removeBuffRates[i] = stream.readByte();
            }
        }
        count = stream.readByte();
        if (count > 0) {
            this.addBuffIds = new int[count];
            this.addBuffRates = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.addBuffIds[i] = stream.readInt();
                this.addBuffRates[i] = stream.readByte();
            }
        }
    }

    /**
     * id is still unset (zero), so the id switch below never matches and the given name is kept.
     */
    public Equipment(String name, String description) {
        // This record reads nothing. Every stat stays 0, sellable stays false, and the role and
        // buff arrays stay null.
        this.name = name;
        this.description = description;
        switch (this.id) {
            case 1231002: 
            case 1231003: 
            case 1231004: 
            case 1231005: 
            case 1231006: {
                this.name = Labels.getTextByCode(this.id);
                break;
            }
        }
    }
}
