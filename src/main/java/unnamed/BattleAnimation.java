/*
 * Loads a scripted battle animation from a resource and plays it as a blocking loop that repaints
 * until its clock reaches the last frame's end time. load opens "/file/animation/<id>". The
 * constructor reads the main sprite, three parts and one FrameInfo per frame, then builds
 * cumulative frame end times from them. setSprites schedules part overlays and hit effects against
 * that timeline. play calls drawFrame once per refresh, and drawFrame picks the frame for elapsed,
 * clears the screen and layers the background, overlays, sprites, part overlays and status.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleAnimation {
	/**
	 * Main animation whose frames set the timeline; frameList and its frameEnds are indexed in
	 * step with its frames.
	 */
	public Animation sprite;
	public Animation[] sprites;
	/**
	 * Always three entries after read; a FrameInfo.partIndex of 1..3 picks one, and 0 means no
	 * part.
	 */
	public SpritePart[] parts;
	public FrameInfo[] frameList;
	/**
	 * Milliseconds of play so far, advanced by play and reset to zero when play ends.
	 */
	public long elapsed = 0L;
	/**
	 * End time of the last frame, taken from the offsets built by computeOffsets.
	 */
	public int duration;
	/**
	 * -1 makes drawFrame draw the scene's own background and status; any other value is an RGB
	 * fill chosen by setBackground.
	 */
	public int background = - 1;
	/**
	 * Cache of loaded effects, filled by findEffect and searched by id.
	 */
	public Vector effects = new Vector();
	public Vector partOverlays = new Vector();
	public Vector hitEffects = new Vector();
	/**
	 * Milliseconds left out of the next frame's clock step; play clears it after every frame.
	 */
	public long pauseTime = 0L;
	public Vector overlays = new Vector();

	static {
		int[] colors = {0, 16777215, 16711680, 255, 65280, 16776960};
	}

	/**
	 * read must run first, because computeOffsets reads frameList and parts.
	 */
	private BattleAnimation(DataInputStream stream) {
		this.read(stream);
		this.sprites = new Animation[]{this.sprite};
		this.sprite.frameEnds = this.computeOffsets(this.sprite);
		this.duration = this.sprite.frameEnds[this.sprite.frameEnds.length - 1];
	}

	/**
	 * Stream layout is a byte, a boolean and, if it is true, a UTF string, then the sprite id as
	 * an int, three parts, a short count of FrameInfo records, and a trailing boolean. Any
	 * exception is printed and swallowed, so fields after the failing read stay unset.
	 */
	private void read(DataInputStream stream) {
		try {
			stream.readByte();
			if (stream.readBoolean()) {
				stream.readUTF();
			}

			this.sprite = Animation.loadSpriteFrom(stream.readInt(), "/file/newsprite/");
			this.parts = new SpritePart[3];

			for (int i = 0; i < this.parts.length; ++i) {
				this.parts[i] = new SpritePart(stream);
			}

			this.frameList = new FrameInfo[stream.readShort()];

			for (int i = 0; i < this.frameList.length; ++i) {
				this.frameList[i] = new FrameInfo(stream);
			}

			stream.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * frameList is indexed with sprite.frames, so it must not be longer. Each part frame adds a
	 * PartOverlay at its frame's start time, and each effect frame adds a HitEffect per hit
	 * sprite, playing on its hit pose, or on the sprite itself when it has none.
	 */
	public final void setSprites(Animation[] sprites) {
		this.sprites = sprites;

		for (int i = 0; i < this.frameList.length; ++i) {
			FrameInfo info = this.frameList[i];
			SpriteFrame frame = this.sprite.frames[i];
			// partIndex is 1-based into parts.
			if (info.partIndex > 0) {
				SpritePart part = this.parts[info.partIndex - 1];
				this.partOverlays.addElement(new PartOverlay(this, sumDelay(0, i, this.sprite), part, sprites));
				Animation partSprite = part.sprite;

				for (int j = 0; j < partSprite.frames.length; ++j) {
					SpriteFrame partFrame;
					Effect effect;
					if ((partFrame = partSprite.frames[j]).effectId > 0 && (effect = this.findEffect(partFrame.effectId)) != null) {
						for (int k = 0; k < sprites.length; ++k) {
							if (sprites[k].isHit) {
								// The effect fires at frame i's start plus the time of the part's
								// frames before j, so it lines up with that frame of the part
								// sprite.
								this.hitEffects.addElement(new HitEffect(this, sumDelay(0, i, this.sprite) + partSprite.sumFrameTime(0, j), effect, sprites[k].hitPose != null ? sprites[k].hitPose : sprites[k]));
							}
						}
					}
				}
			}

			Effect effect;
			if (frame.effectId > 0 && (effect = this.findEffect(frame.effectId)) != null) {
				for (int j = 0; j < sprites.length; ++j) {
					if (sprites[j].isHit) {
						this.hitEffects.addElement(new HitEffect(this, sumDelay(0, i, this.sprite), effect, sprites[j].hitPose != null ? sprites[j].hitPose : sprites[j]));
					}
				}
			}
		}

	}

	/**
	 * Blocks the calling thread until elapsed reaches duration, drawing and refreshing once per
	 * pass.
	 */
	public final void play(GameCanvas canvas, Graphics graphics, BattleScene scene) {
		do {
			long start = System.currentTimeMillis();
			this.drawFrame(graphics, scene);
			canvas.refresh();
			long end = System.currentTimeMillis();
			// Wall time of this pass minus pauseTime; for example, a 40 ms pass with pauseTime 25
			// advances the clock by 15 ms.
			this.elapsed += end - start - this.pauseTime;
			this.pauseTime = 0L;
		} while (this.elapsed < this.duration);

		// Reset so the animation can play again from its start with no translation left behind; the
		// hit poses are dropped so that a reused sprite does not keep an old one.
		this.elapsed = 0L;
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].hitPose = null;
		}
		graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
	}

	private void drawFrame(Graphics graphics, BattleScene scene) {
		int frameIndex;
		// findFrameIndex gives -1 once elapsed is past every frame, so the last frame is held.
		if ((frameIndex = this.sprite.findFrameIndex(0, this.elapsed)) == -1) {
			frameIndex = this.sprite.frames.length - 1;
		}

		this.setBackground(this.sprite.frames[frameIndex]);
		FrameInfo info = this.frameList[frameIndex];
		// The translation is removed so the black fill covers the clip from the canvas origin,
		// then restored so later drawing keeps its offset.
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
		graphics.setColor(0);
		graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		graphics.translate(translateX, translateY);
		if (this.background == -1) {
			if (scene != null) {
				scene.drawBackground(graphics);
			}
		} else {
			graphics.setColor(this.background);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		}

		Animation.paintAll(graphics, this.overlays);
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; ++i) {
				int left = this.sprites[i].getLeft();
				int top = this.sprites[i].getTop();
				// The actor is drawn as the main animation's current frame at the actor's
				// position, not with its own frames.
				if (this.sprites[i].isActor) {
					if (!info.hideActor) {
						this.sprite.currentFrame = frameIndex;
						this.sprite.setPosition(left, top);
						this.sprite.paint(graphics);
					}
				} else if (this.sprites[i].isHit) {
					if (!info.hideHit) {
						// A hit sprite shows its looping pose only after every hit effect has
						// finished; while any is running, the effects are drawn in its place.
						if (this.allEffectsDone()) {
							// loopFrame loops the sprite's own frames.
							this.sprites[i].currentFrame = this.loopFrame(this.sprites[i]);
							this.sprites[i].setPosition(left, top);
							this.sprites[i].paint(graphics);
						} else {
							// Every hit effect is painted once for each hit sprite.
							for (int j = 0; j < this.hitEffects.size(); ++j) {
								((HitEffect) this.hitEffects.elementAt(j)).paint(graphics);
							}
						}
					}
				} else if (this.sprites[i].visible) {
					this.sprites[i].currentFrame = this.loopFrame(this.sprites[i]);
					this.sprites[i].setPosition(left, top);
					this.sprites[i].paint(graphics);
				}
			}
		}

		// Part overlays are painted last among the animation layers, so they sit over every
		// sprite.
		for (int i = 0; i < this.partOverlays.size(); ++i) {
			((PartOverlay) this.partOverlays.elementAt(i)).paint(graphics);
		}

		if (this.background == -1 && scene != null) {
			scene.drawStatus(graphics);
		}

	}

	/**
	 * The frame of animation at elapsed, looping its own frames; frame 0 when its total frame time
	 * is zero.
	 */
	private int loopFrame(Animation animation) {
		int total = animation.getTotalFrameTime();
		// For example, a total of 300 ms at elapsed 750 looks up time 150.
		return total > 0 ? animation.findFrameIndex(0, this.elapsed % total) : 0;
	}

	/**
	 * Every effect is checked, and an empty list counts as done.
	 */
	private boolean allEffectsDone() {
		boolean done = true;
		for (int i = 0; i < this.hitEffects.size(); ++i) {
			if (!((HitEffect) this.hitEffects.elementAt(i)).isDone()) {
				done = false;
			}
		}

		return done;
	}

	/**
	 * Codes 1..6 each pick a fixed RGB color, a code of 0 or less returns to the scene background,
	 * and codes above 6 keep the current background.
	 */
	public final void setBackground(SpriteFrame frame) {
		if (frame.backgroundCode > 0) {
			switch (frame.backgroundCode) {
				case 1:
					this.background = 0;
					return;
				case 2:
					this.background = 16777215;
					return;
				case 3:
					this.background = 16711680;
					return;
				case 4:
					this.background = 255;
					return;
				case 5:
					this.background = 65280;
					return;
				case 6:
					this.background = 16776960;
				default:
					return;
			}
		} else {
			this.background = -1;
		}
	}

	public static BattleAnimation load(int id) {
		InputStream input;
		// Returns null and prints the id when no such resource exists; otherwise the stream is
		// closed after the constructor reads it.
		if ((input = (new byte[0]).getClass().getResourceAsStream("/file/animation/" + id)) != null) {
			DataInputStream stream = new DataInputStream(input);
			BattleAnimation animation = new BattleAnimation(stream);

			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return animation;
		} else {
			System.out.println("animation error " + id);
			return null;
		}
	}

	/**
	 * Looks in the cache first, then loads; an id that fails to load is not cached, so it is
	 * loaded again on the next call.
	 */
	private Effect findEffect(int id) {
		for (int i = 0; i < this.effects.size(); ++i) {
			Effect effect;
			if ((effect = (Effect) this.effects.elementAt(i)).id == id) {
				return effect;
			}
		}

		Effect loaded;
		if ((loaded = Effect.load(id)) != null) {
			this.effects.addElement(loaded);
			return loaded;
		} else {
			return null;
		}
	}

	/**
	 * Start time of frame `to`: frame times from `from` up to `to`, plus the full part length for
	 * each earlier frame marked waitsForPart. With times 100, 200, 50 and frame 1 waiting on a 150
	 * ms part, sumDelay(0, 2) = 100 + 150 + 200 = 450.
	 */
	private int sumDelay(int from, int to, Animation animation) {
		int total = 0;
		for (int i = from; i < to; ++i) {
			FrameInfo info;
			SpritePart part;
			if ((info = this.frameList[i]).waitsForPart && (part = this.parts[info.partIndex - 1]) != null) {
				total += part.sprite.getTotalFrameTime();
			}

			total += animation.getFrameTime(i);
		}

		return total;
	}

	/**
	 * End time of each frame, counting a waiting frame's part length inside that frame. With the
	 * times above the offsets are 100, 450 and 500, so duration is 500, and offsets[i] equals
	 * sumDelay(0, i + 1).
	 */
	private int[] computeOffsets(Animation animation) {
		int[] offsets = new int[animation.frames.length];
		int total = 0;
		for (int i = 0; i < offsets.length; ++i) {
			FrameInfo info;
			SpritePart part;
			if ((info = this.frameList[i]).waitsForPart && (part = this.parts[info.partIndex - 1]) != null) {
				total += part.sprite.getTotalFrameTime();
			}

			offsets[i] = animation.getFrameTime(i) + total;
			total = offsets[i];
		}

		return offsets;
	}
}
