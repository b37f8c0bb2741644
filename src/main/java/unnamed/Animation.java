package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a resource. Its frames play in frameSequence and may be clipped, or tinted
 * through an offscreen buffer.
 */
public final class Animation {
	public short width = 100;
	public short height = 100;
	public ImageSet[] images;
	public SpriteFrame[] frames;
	public SpritePart[] parts;
	public boolean clipEnabled;
	public int anchorX;
	public int anchorY;
	public int currentFrame = 0;
	public int x;
	public int y;

	public int[] frameEnds;
	public int sequenceIndex;
	public int[] frameSequence;
	public boolean visible = true;
	// In battle: the unit is still on the field; an inactive sprite is not drawn.
	public boolean active = true;
	// BattleAnimation draws its effect sprite at the actor; isHit targets play hit effects.
	public boolean isActor;
	public boolean isTarget;
	public boolean running = true;
	public Animation hitPose;
	public boolean isHit;
	public boolean flipped;
	public boolean tinted;
	public boolean forceDraw;
	public boolean drawEnabled = true;
	public int tint = -1;
	public int drawFlags = 0;
	public byte tintMode;
	public Image buffer;
	public Graphics bufferGraphics;
	public int[] pixels;

	/**
	 * Moves to the next entry of frameSequence and wraps after the last one: with three frames the
	 * indices run 0, 1, 2, 0. A stopped sprite or an empty sequence keeps its frame.
	 */
	public final void nextFrame() {
		if(!this.running || this.frameSequence.length == 0) {
			return;
		}
		this.sequenceIndex = Math.abs(this.sequenceIndex+1)%this.frameSequence.length;
		this.currentFrame = this.frameSequence[this.sequenceIndex];
	}

	public final int getFrameDuration() {
		return this.frames[this.currentFrame].duration;
	}

	public final void setCenter(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}

	/**
	 * pose must not be null. It copies this sprite's anchor and draw position only at the time of
	 * the call.
	 */
	public final void setHitPose(Animation pose) {
		this.hitPose = pose;
		this.hitPose.setCenter(this.anchorX,this.anchorY);
		this.hitPose.setPosition(this.x,this.y);
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The caller's clip is saved and restored at the end, so clipEnabled never narrows later
	 * drawing.
	 */
	private void drawFrame(Graphics g) {
		if(!this.visible || !this.active) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if(this.clipEnabled) {
			g.setClip(this.x,this.y,this.width,this.height);
		}
		SpriteFrame frame = this.frames[this.currentFrame];
		// The fill uses the buffer's current colour, black unless a frame draw changed it. Opaque
		// black turns transparent below, so what was left from the last frame vanishes.
		if(this.drawEnabled && (frame.needsBuffer || this.forceDraw)) {
			this.ensureBuffer();
			this.bufferGraphics.fillRect(0,0,this.buffer.getWidth(),this.buffer.getHeight());
		}
		if(this.drawEnabled && (frame.needsBuffer || this.forceDraw)) {
			frame.draw(this.bufferGraphics,this,0,0,this.drawFlags);
		}else {
			frame.draw(g,this,this.x,this.y,this.drawFlags);
		}
		if(this.drawEnabled && (frame.needsBuffer || this.forceDraw)) {
			// pixels holds width*height ints with a scan length of width, matching the buffer that
			// ensureBuffer creates.
			this.buffer.getRGB(this.pixels,0,this.width,0,0,this.width,this.height);
			// opaque black becomes transparent; other pixels get the tint
			for(int i = 0; i < this.pixels.length; ++i) {
				if(this.pixels[i] == -16777216) {
					this.pixels[i] = 0;
				}else {
					// Mode 0 ORs the tint's colour in and takes its alpha, mode 1 ANDs it, and any
					// other mode keeps the pixel. Without tinted, every non-black pixel becomes
					// tint, whose default of -1 is opaque white.
					if(this.tinted) {
						if(this.tintMode == 0) {
							this.pixels[i] = (this.pixels[i]|this.tint)&(this.tint|0xffffff);
						}else if(this.tintMode == 1) {
							this.pixels[i] &= this.tint;
						}
					}else {
						this.pixels[i] = this.tint;
					}
				}
			}
			g.drawRGB(this.pixels,0,this.buffer.getWidth(),this.x,this.y,this.buffer.getWidth(),this.buffer.getHeight(),true);
		}
		g.setClip(clipX,clipY,clipW,clipH);
	}

	public final void paint(Graphics g) {
		this.drawFrame(g);
	}

	/**
	 * Walks backward so that removeElementAt does not shift elements not yet visited. As a result
	 * the last element is drawn first, beneath the rest.
	 */
	public static void paintAll(Graphics g, Vector sprites) {
		for(int i = sprites.size()-1; i >= 0; --i) {
			Drawable drawable = (Drawable)sprites.elementAt(i);
			drawable.draw(g);
			if(drawable.isDone()) {
				sprites.removeElementAt(i);
			}
		}
	}

	/**
	 * The buffer is sized from width and height on first use and never rebuilt, so later size
	 * changes are not picked up.
	 */
	private void ensureBuffer() {
		if(this.buffer == null) {
			this.buffer = Image.createImage(this.width,this.height);
			this.bufferGraphics = this.buffer.getGraphics();
			this.pixels = new int[this.width*this.height];
		}
	}

	/**
	 * The tint is drawn through the buffer, so setting one turns forceDraw on.
	 */
	public final void setTint(int color) {
		this.tint = color;
		this.forceDraw = true;
		this.ensureBuffer();
	}

	/**
	 * Returns the frame playing at elapsed, counted from offset, or -1 outside the animation.
	 * Durations 3, 5 and 2 give ends 3, 8 and 10; with offset 100, elapsed 104 gives 1 and elapsed
	 * 110 gives -1.
	 */
	public final int findFrameIndex(int offset, long elapsed) {
		if(this.frameEnds == null) {
			// Built once, so later changes to frame durations are not seen.
			this.frameEnds = this.buildFrameEnds();
		}
		if(elapsed >= (long)offset && elapsed < (long)(this.frameEnds[0]+offset)) {
			return 0;
		}
		for(int i = 1; i < this.frameEnds.length; ++i) {
			if(elapsed >= (long)(this.frameEnds[i-1]+offset) && elapsed < (long)(this.frameEnds[i]+offset)) {
				return i;
			}
		}
		return -1;
	}

	public final int getTotalFrameTime() {
		int sum = 0;
		for(int i = 0; i < this.frames.length; ++i) {
			sum += this.getFrameTime(i);
		}
		return sum;
	}

	public final int getFrameTime(int index) {
		return this.frames[index].duration;
	}

	public final int sumFrameTime(int start, int end) {
		int sum = 0;
		for(int i = start; i < end; ++i) {
			sum += this.getFrameTime(i);
		}
		return sum;
	}

	/**
	 * The anchor is the centre: with width 100 and anchorX 60, the left edge is 10.
	 */
	public final int getLeft() {
		return this.anchorX-this.width/2;
	}

	public final int getTop() {
		return this.anchorY-this.height/2;
	}

	public final int getFrameCount() {
		return this.frames.length;
	}

	private int[] buildFrameEnds() {
		int[] ends = new int[this.frames.length];
		int acc = 0;
		for(int i = 0; i < ends.length; ++i) {
			ends[i] = this.frames[i].duration+acc;
			acc = ends[i];
		}
		return ends;
	}

	public static Animation create(int id) {
		return Animation.readResource(String.valueOf(id),"/file/newsprite/");
	}

	public static Animation loadSpriteFrom(int id, String basePath) {
		return Animation.readResource(String.valueOf(id),basePath);
	}

	/**
	 * Logs and returns null when the resource is missing. The path is basePath followed by the id.
	 */
	private static Animation readResource(String resourceId, String basePath) {
		InputStream stream;
		DataInputStream dataInput;
		if((stream = (new byte[]{}).getClass().getResourceAsStream(basePath+resourceId)) == null) {
			System.out.println("newsprite error "+resourceId);
			return null;
		}
		dataInput = new DataInputStream(stream);
		Animation sprite = new Animation(dataInput,basePath);
		try {
			dataInput.close();
		}catch(Exception exception) {
			exception.printStackTrace();
		}
		return sprite;
	}

	/**
	 * frameSequence starts as 0..n-1, so nextFrame plays frames in file order until the order is
	 * replaced.
	 */
	private Animation(DataInputStream dataInput, String basePath) {
		this.load(dataInput,basePath);
		this.frameSequence = new int[this.frames.length];
		for(int i = 0; i < this.frameSequence.length; ++i) {
			this.frameSequence[i] = i;
		}
	}

	/**
	 * The layout, in order: width and height as shorts, a byte count of int image ids, a short
	 * count of parts, a short count of frames, then the clip flag. A read error is printed and
	 * leaves the remaining fields as they were.
	 */
	private void load(DataInputStream dataInput, String basePath) {
		try {
			this.width = dataInput.readShort();
			this.height = dataInput.readShort();
			this.images = new ImageSet[dataInput.readByte()];
			for(int i = 0; i < this.images.length; ++i) {
				int imageId = dataInput.readInt();
				this.images[i] = ImageSet.load(imageId,basePath+"imagecontent/");
			}
			this.parts = new SpritePart[dataInput.readShort()];
			for(int i = 0; i < this.parts.length; ++i) {
				this.parts[i] = new SpritePart(dataInput);
			}
			this.frames = new SpriteFrame[dataInput.readShort()];
			for(int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = new SpriteFrame(dataInput);
			}
			this.clipEnabled = dataInput.readBoolean();
		}catch(IOException exception) {
			exception.printStackTrace();
		}
	}
}
