package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 渲染动画效果
 */
public final class AnimatedEffect extends Action
{
	public int targetId;
	public boolean holdPosition;
	public boolean keepLooping;
	public int startFrame;
	public Effect info;
	public Sprite sprite;

	/**
	 * Field order in the stream is effect id, target, hold flag, loop flag, start frame. The
	 * frame width is the image width divided by frameCount, so a 64 pixel strip of 4 frames gives
	 * 16 pixel frames.
	 */
	public AnimatedEffect(final DataInputStream stream)
	{
		this.type = 13;
		try
		{
			// 动画编号
			final int effectId = stream.readInt();
			// 目标区域id，-1表示玩家
			this.targetId = stream.readInt();
			// 播放完毕后是否停留在startFrame帧上
			this.holdPosition = stream.readBoolean();
			// 播放完毕后是否继续循环播放
			this.keepLooping = stream.readBoolean();
			// 播放完毕后停留的帧
			this.startFrame = stream.readInt();
			this.info = GameData.getEffect(effectId);
			// 图片路径：/images/ + 文件名
			buffer.delete(0, buffer.length());
			buffer.append("/images/");
			final Image image = GameController.instance.loadImage(buffer.append(this.info.fileName).toString());
			this.sprite = new Sprite(image, image.getWidth() / this.info.frameCount, image.getHeight());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public final void play()
	{
		// Targets the hero when targetId is -1, otherwise the zone with that id; if no zone
		// matches, the effect is placed at 0,0 plus the camera offset.
		final int zone = this.targetId;
		final int startFrame = this.startFrame;
		final int[] frameDelays = this.info.frameDelays;
		final boolean holdPosition = this.holdPosition;
		final boolean keepLooping = this.keepLooping;
		int right = 0;
		int down = 0;
		// With targetId -1 the loop runs once even on a map with no zones, for the hero.
		for (int i = 0; i < GameController.instance.stage.sections.size() || zone == -1; i++)
		{
			if (zone == -1)
			{
				// -1表示从角色的位置上开始
				right = (GameController.instance.hero.getWidth() - 16) / 2 + GameController.instance.hero.getX() - this.info.anchorX * 16;
				down = (GameController.instance.hero.getHeight() - 16) + GameController.instance.hero.getY() - this.info.anchorY * 16;
				break;
			}
			final Zone zone_ = (Zone)GameController.instance.stage.sections.elementAt(i);
			if (zone_.id != zone)
			{
				continue;
			}
			// 16 = 格子的大小
			final int n_x = (zone_.sprite.getWidth() - 16) / 2 + zone_.sprite.getX() - this.info.anchorX * 16;
			final int n_y = zone_.sprite.getHeight() - 16 + zone_.sprite.getY() - this.info.anchorY * 16;
			right = n_x;
			down = n_y;
			break;
		}
		// 加上镜头的偏移
		this.sprite.setPosition(right + GameController.instance.cameraX, down + GameController.instance.cameraY);
		int length = 0;
		// Blocks while each frame is drawn, once per frame, with frameDelays indexed by frame, so
		// that array needs at least frameCount entries.
		while (length < this.info.frameCount)
		{
			// 逐帧绘制
			GameController.instance.paintScene();
			this.sprite.paint(GameController.instance.graphics);
			GameController.instance.flushCanvas();
			this.sprite.nextFrame();
			TitleScreen.sleepMillis(frameDelays[length]);
			length++;
		}
		if (holdPosition)
		{
			this.sprite.setFrame(startFrame);
			GameController.instance.playerSprite = this.sprite;
			GameController.instance.spriteOffsetX = right;
			GameController.instance.spriteOffsetY = down;
		}
		// Either flag hands the sprite to the controller at the start frame; with the loop flag
		// it also keeps animating using the same delays.
		if (keepLooping)
		{
			this.sprite.setFrame(startFrame);
			// 继续动画显示
			GameController.instance.animating = true;
			GameController.instance.playerSprite = this.sprite;
			GameController.instance.frameDurations = frameDelays;
			GameController.instance.spriteOffsetX = right;
			GameController.instance.spriteOffsetY = down;
		}
	}
}
