package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A clip x, y, w, h of image imageIndex of the owning Animation, placed by its SpriteFrames. In
 * an BattleAnimation a part is a sub-animation: spriteId >= 0 loads sprite, drawn at the targets
 * (PartOverlay) moved by x and y.
 */
public final class SpritePart {
	public int imageIndex;
	public int x;
	public int y;
	public int w;
	public int h;
	public Animation sprite;

	/**
	 * Layout: byte imageIndex, short x, short y, short w, short h, int spriteId (-1 = none).
	 */
	public SpritePart(DataInputStream stream) throws IOException {
		this.imageIndex = stream.readByte();
		this.x = stream.readShort();
		this.y = stream.readShort();
		this.w = stream.readShort();
		this.h = stream.readShort();
		// The nested animation is loaded while this stream is still being read. For a negative id
		// sprite stays null, and PartOverlay expects a part whose sprite is set.
		int spriteId = stream.readInt();
		if(spriteId >= 0) {
			this.sprite = Animation.create(spriteId);
		}
	}
}
