package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn each frame until it is done (Animation.paintAll removes it then).
 */
public interface Drawable {
	/**
	 * Draws the current frame onto g; the drawable is drawn each frame until isDone returns true.
	 */
	public void draw(Graphics g);

	public boolean isDone();
}
