package unnamed;

/**
 * Type 11: fades the scene out to black or in from black, with the layers kinds 25/26 use.
 * Layout: int mode (0 out, 1 in), int steps. After a fade out the black cover stays in effectData
 * until kind 31 clears it, a fade in takes it away, or a map transfer releases it.
 */
public final class Fade extends Action
{
	public int mode;
	public int steps;

	public Fade(int mode, int steps)
	{
		this.type = 11;
		this.mode = mode;
		this.steps = steps;
	}

	/**
	 * steps must be at least 1, because 255 / steps divides by it. Above 255 the layer alpha
	 * becomes 0. The scene is repainted and flushed once per step with 100 ms between steps, so
	 * steps 5 takes about half a second.
	 */
	public final void fade()
	{
		GameController game = GameController.instance;
		// Layers of alpha 255 / steps; steps of them about cover the scene.
		Action.fillPixels(game.backgroundPixels, 255 / steps << 24);
		// Clearing the cover here is how a fade in removes the black left by a fade out. A fade
		// out also starts from the uncovered scene.
		game.effectData = null;
		for (int i = 1; i <= steps; ++i)
		{
			// Fading out draws 1..steps layers, fading in steps-1..0.
			int layers = this.mode == 0 ? i : steps - i;
			game.paintScene();
			for (int j = 0; j < layers; ++j)
			{
				Action.drawPixels(game.graphics, game.backgroundPixels);
			}
			game.flushCanvas();
			TitleScreen.sleepMillis(100);
		}
		if (this.mode == 0)
		{
			int[] cover = new int[game.backgroundPixels.length];
			Action.fillPixels(cover, 0xFF000000);
			game.effectData = cover;
		}
	}
}
