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
    public String text;
    public int mapCount;
    public byte posX;
    public byte posY;
    public byte startState;
    public byte heroDir;
    public byte heroFrame;
    public String pendingText;

    public SaveEncoder() {
    }

    public SaveEncoder(String text, int mapCount, byte posX, byte posY, byte startState, byte heroDir, byte heroFrame, String pendingText) {
        this.text = text;
        this.mapCount = mapCount;
        this.posX = posX;
        this.posY = posY;
        this.startState = startState;
        this.heroDir = heroDir;
        this.heroFrame = heroFrame;
        this.pendingText = pendingText;
    }

    public final byte[] encode() {
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baStream);
            out.writeUTF(text);
            out.writeInt(mapCount);
            out.writeByte(posX);
            out.writeByte(posY);
            out.writeByte(startState);
            out.writeByte(heroDir);
            out.writeByte(heroFrame);
            out.writeUTF(pendingText);
            out.close();
            return baStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            text = in.readUTF();
            mapCount = in.readInt();
            posX = in.readByte();
            posY = in.readByte();
            startState = in.readByte();
            heroDir = in.readByte();
            heroFrame = in.readByte();
            pendingText = in.readUTF();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
