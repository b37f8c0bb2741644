package unnamed;

/**
 * Type 47: holds the map for a number of frames. The scene keeps being drawn, so animated
 * effects and the player sprite go on while the events wait.
 */
public final class Pause extends Action
{
	// frames to wait
	public int frames;
	// ms per frame
	public int frameTime;

	public Pause(int frames, int frameTime)
	{
		this.type = 47;
		this.frames = frames;
		this.frameTime = frameTime;
	}

	/**
	 * Blocks for at least frames x frameTime ms plus render time, e.g. 10 x 50 gives 500 ms.
	 * frames <= 0 returns at once.
	 */
	public final void pause()
	{
		for (int i = 0; i < this.frames; ++i)
		{
			GameController.instance.renderFrame();
			TitleScreen.sleepMillis(this.frameTime);
		}
	}
}
