/*
 * Writes the player's save record to a byte array and reads it back, using DataOutputStream and
 * DataInputStream. encode and decode handle the fields in the same order, so any new, removed or
 * reordered field has to change in both methods, or decode will misread every field after the
 * change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player record of a save (record 8): hero image, map id, tile position, facing frame, move
 * speed, think interval and the music to resume. encode and decode use the constructor order:
 * UTF, int, five bytes, UTF.
 */
public final class SaveEncoder {
    public String heroImage;
    public int mapId;
    /**
     * Like the other four byte fields, this one is signed and only holds -128 to 127.
     */
    public byte posX;
    public byte posY;
    public byte facing;
    public byte speed;
    public byte thinkTimer;
    public String eventMusic;

    public SaveEncoder() {
    }

    public SaveEncoder(String heroImage, int mapId, byte posX, byte posY, byte facing, byte speed, byte thinkTimer, String eventMusic) {
        this.heroImage = heroImage;
        this.mapId = mapId;
        this.posX = posX;
        this.posY = posY;
        this.facing = facing;
        this.speed = speed;
        this.thinkTimer = thinkTimer;
        this.eventMusic = eventMusic;
    }

    /**
     * Returns null if writing fails. writeUTF throws on a null heroImage or eventMusic, and the
     * catch turns that into null, so callers must check the result.
     */
    public final byte[] encode() {
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baStream);
            out.writeUTF(heroImage);
            out.writeInt(mapId);
            out.writeByte(posX);
            out.writeByte(posY);
            out.writeByte(facing);
            out.writeByte(speed);
            out.writeByte(thinkTimer);
            out.writeUTF(eventMusic);
            out.close();
            return baStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On a short or damaged array, the fields read before the failure keep their new values and
     * the later fields keep their old ones. The exception is only printed.
     */
    public final void decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            heroImage = in.readUTF();
            mapId = in.readInt();
            posX = in.readByte();
            posY = in.readByte();
            facing = in.readByte();
            speed = in.readByte();
            thinkTimer = in.readByte();
            eventMusic = in.readUTF();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
