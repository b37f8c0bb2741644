package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays an Effect strip on a hit target from startMs of the owner's time and draws the target
 * (its hit pose) meanwhile: frame 0 before startMs, its own frames from startMs on, then its last
 * frame. The strip is placed as on the map: tile anchorX, anchorY of the strip lies on the
 * target's bottom centre tile.
 */
public final class HitEffect {
	public BattleAnimation owner;
	public int startMs;
	public Effect effect;
	public Animation target;
	public Image image;
	public Sprite sprite;
	public int length;

	public HitEffect(BattleAnimation owner, int startMs, Effect effect, Animation target) {
		this.owner = owner;
		this.startMs = startMs;
		this.effect = effect;
		this.target = target;
		// length is the strip's play time. With delays 100, 100 and 200 it is 400, so the strip
		// ends 400 ms after startMs.
		for(int i = 0; i < effect.frameCount; ++i) {
			this.length += effect.frameDelays[i];
		}
		// An effect already loaded for this animation shares its image.
		for(int i = 0; i < owner.hitEffects.size() && this.image == null; ++i) {
			HitEffect other = (HitEffect)owner.hitEffects.elementAt(i);
			if(other.effect == effect) {
				this.image = other.image;
			}
		}
		if(this.image == null) {
			this.image = TitleScreen.loadImage("/images/"+effect.fileName);
		}
		Image image = this.image;
		if(image != null) {
			// Each frame is an equal-width slice of the strip. If the image width is not a
			// multiple of frameCount, the Sprite constructor throws IllegalArgumentException.
			this.sprite = new Sprite(image,image.getWidth()/effect.frameCount,image.getHeight());
			// For example, anchorX 1 and anchorY 2 move the strip 16 pixels left and 32 up from
			// the target's bottom centre tile.
			this.sprite.setPosition(target.anchorX-8-effect.anchorX*16,target.getTop()+target.height-16-effect.anchorY*16);
		}
	}

	public void paint(Graphics g) {
		long time = this.owner.elapsed;
		int index = this.target.findFrameIndex(this.startMs,time);
		if(index == -1) {
			index = time < (long)this.startMs ? 0 : this.target.getFrameCount()-1;
		}
		this.target.currentFrame = index;
		this.target.setPosition(this.target.getLeft(),this.target.getTop());
		this.target.paint(g);
		// If the strip image failed to load, only the target is drawn.
		if(this.sprite == null || time < (long)this.startMs || this.isDone()) {
			return;
		}
		// the strip frame playing at time
		int end = this.startMs;
		for(int i = 0; i < this.effect.frameCount; ++i) {
			end += this.effect.frameDelays[i];
			if(time < (long)end) {
				this.sprite.setFrame(i);
				break;
			}
		}
		this.sprite.paint(g);
	}

	public boolean isDone() {
		// Depends only on the strip's length, not on how many frames the target has.
		return this.owner.elapsed >= (long)(this.startMs+this.length);
	}
}
