package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays part.sprite once from startMs of the owner's time, centred on every target moved by
 * part.x and part.y, or on the actor when no sprite is a target.
 */
public final class PartOverlay {
	public BattleAnimation owner;
	public int startMs;
	public SpritePart part;
	public Animation[] sprites;

	public PartOverlay(BattleAnimation owner, int startMs, SpritePart part, Animation[] sprites) {
		this.owner = owner;
		this.startMs = startMs;
		this.part = part;
		this.sprites = sprites;
	}

	public void paint(Graphics g) {
		Animation sprite = this.part.sprite;
		// -1 means the sprite has no frame at the owner's current elapsed time, so nothing is
		// drawn.
		int index = sprite.findFrameIndex(this.startMs,this.owner.elapsed);
		if(index == -1) {
			return;
		}
		boolean anyTarget = false;
		for(int i = 0; i < this.sprites.length; ++i) {
			anyTarget |= this.sprites[i].isTarget;
		}
		for(int i = 0; i < this.sprites.length; ++i) {
			// With no target, the part is drawn on each actor instead. One shared Animation is
			// moved and drawn once per matching sprite.
			if(anyTarget ? this.sprites[i].isTarget : this.sprites[i].isActor) {
				sprite.setCenter(this.sprites[i].anchorX+this.part.x,this.sprites[i].anchorY+this.part.y);
				sprite.setPosition(sprite.getLeft(),sprite.getTop());
				sprite.currentFrame = index;
				sprite.paint(g);
			}
		}
	}
}
