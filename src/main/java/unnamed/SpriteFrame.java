package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One timed frame of an Animation: the parts it places, in order, inside the owner's width x
 * height box. effectId > 0 plays that Effect on the hit targets (BattleAnimation); backgroundCode 1 to
 * 6 fills the battle background with a colour, 0 paints the scene.
 */
public final class SpriteFrame {
	public int duration;
	public boolean needsBuffer;
	public int effectId;
	public int backgroundCode;
	public int[] partIndex;
	public int[] dx;
	public int[] dy;
	public int[] transform;

	/**
	 * Layout: short duration (ms), bool needsBuffer, int effectId, byte backgroundCode, byte
	 * nPlacements, then nPlacements times short partIndex, short dx, short dy, byte transform (a
	 * Sprite.TRANS_* value).
	 */
	public SpriteFrame(DataInputStream stream) throws IOException {
		// duration is a signed short, so at most 32767 ms.
		this.duration = stream.readShort();
		this.needsBuffer = stream.readBoolean();
		this.effectId = stream.readInt();
		this.backgroundCode = stream.readByte();
		// The placement count is a signed byte: up to 127 placements.
		int n = stream.readByte();
		this.partIndex = new int[n];
		this.dx = new int[n];
		this.dy = new int[n];
		this.transform = new int[n];
		for(int i = 0; i < n; ++i) {
			this.partIndex[i] = stream.readShort();
			this.dx[i] = stream.readShort();
			this.dy[i] = stream.readShort();
			this.transform[i] = stream.readByte();
		}
	}

	/**
	 * Draws the placements with the owner's box at x, y.
	 */
	public void draw(Graphics g, Animation owner, int x, int y, int flags) {
		for(int i = 0; i < this.partIndex.length; ++i) {
			// partIndex indexes the owner's parts. dx and dy are offsets from the box's top-left
			// corner.
			SpritePart part = owner.parts[this.partIndex[i]];
			Image image = owner.images[part.imageIndex].image;
			// A part whose image is not loaded is skipped, and the other placements still draw.
			if(image == null) {
				continue;
			}
			// The clip is in image pixels. The transform turns or mirrors it, and TOP|LEFT puts
			// the result's corner at x+dx, y+dy. A 16x32 clip turned 90 degrees covers 32x16.
			g.drawRegion(image,part.x,part.y,part.w,part.h,this.transform[i],x+this.dx[i],y+this.dy[i],Graphics.TOP|Graphics.LEFT);
		}
	}
}
