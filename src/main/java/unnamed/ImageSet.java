package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One picture of a sprite, loaded from basePath + imageId + ".png"; SpriteParts cut clips from it.
 */
public final class ImageSet {
	public Image image;

	/**
	 * A missing picture is reported by TitleScreen.loadImage and leaves image null, so its clips
	 * draw nothing.
	 */
	public static ImageSet load(int imageId, String basePath) {
		ImageSet set = new ImageSet();
		// basePath must end with its separator. For example, "/a/" and id 7 give "/a/7.png".
		set.image = TitleScreen.loadImage(basePath+imageId+".png");
		return set;
	}
}
