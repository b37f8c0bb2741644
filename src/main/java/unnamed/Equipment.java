package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One equipment record from /text/item; the field order in the constructor is the file layout and
 * must not change.
 */
public final class Equipment {
    public int mapId;
    public byte level;
    public String name;
    public String description;
    public short width;
    public short height;
    public short startX;
    public short startY;
    public short exitX;
    public short exitY;
    public short spawnX;
    public short spawnY;
    public short weather;
    public short bgmId;
    public short tileSet;
    public short minLevel;
    public short maxLevel;
    public short rewardX;
    public short rewardY;
    public short flags;
    public boolean visible;
    public int[] eventIds;
    public int[] tileIndexes;
    public byte[] tileFlags;
    public int[] npcIds;
    public byte[] npcFlags;

    public Equipment(DataInputStream stream) throws IOException {
        this.mapId = stream.readInt();
        this.level = stream.readByte();
        this.name = stream.readUTF();
        this.description = stream.readUTF();
        // The token's first two characters are a marker that gets replaced by the rest of the token
        String token = Labels.getText75();
        int index = this.name.indexOf(token.substring(0, 2));
        if (index != -1) {
            StringBuffer buffer = new StringBuffer(this.name);
            buffer.delete(index, index + 2);
            // Each replacement swaps the two marker characters for the rest of the token, so the
            // string length changes by token length minus four.
            buffer.insert(index, token.substring(2, token.length()));
            this.name = buffer.toString();
        }
        // For these map ids the stored name is discarded and replaced from Labels.
        switch (this.mapId) {
            case 1231002: 
            case 1231003: 
            case 1231004: 
            case 1231005: 
            case 1231006: {
                this.name = Labels.getTextByCode(this.mapId);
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
        this.width = stream.readShort();
        this.height = stream.readShort();
        this.startX = stream.readShort();
        this.startY = stream.readShort();
        this.exitX = stream.readShort();
        // One short between exitX and exitY is read and discarded to keep the stream aligned.
        stream.readShort();
        this.exitY = stream.readShort();
        this.spawnX = stream.readShort();
        this.spawnY = stream.readShort();
        this.weather = stream.readShort();
        this.bgmId = stream.readShort();
        this.tileSet = stream.readShort();
        this.minLevel = stream.readShort();
        this.maxLevel = stream.readShort();
        this.rewardX = stream.readShort();
        this.rewardY = stream.readShort();
        this.flags = stream.readShort();
        this.visible = stream.readBoolean();
        stream.readByte();
        // Counts are signed bytes; zero or negative leaves the array null, so callers must check
        // for null.
        byte count = stream.readByte();
        if (count > 0) {
            this.eventIds = new int[count];
            for (int i = 0; i < count; ++i) {
                this.eventIds[i] = stream.readInt();
            }
        }
        count = stream.readByte();
        if (count > 0) {
            // Tile and NPC entries are stored as an int followed by a flag byte, read in pairs
            // into parallel arrays.
            this.tileIndexes = new int[count];
            this.tileFlags = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.tileIndexes[i] = stream.readInt();
                this.tileFlags[i] = stream.readByte();
            }
        }
        count = stream.readByte();
        if (count > 0) {
            this.npcIds = new int[count];
            this.npcFlags = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.npcIds[i] = stream.readInt();
                this.npcFlags[i] = stream.readByte();
            }
        }
    }

    /**
     * mapId is still zero here, so the id switch below never matches and the given name is kept.
     */
    public Equipment(String name, String description) {
        this.name = name;
        this.description = description;
        switch (this.mapId) {
            case 1231002: 
            case 1231003: 
            case 1231004: 
            case 1231005: 
            case 1231006: {
                this.name = Labels.getTextByCode(this.mapId);
                break;
            }
        }
    }
}
