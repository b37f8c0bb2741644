package unnamed;

/**
 * An effect strip: the image "/images/" + fileName holds frameCount frames side by side, shown for
 * frameDelays[i] ms each. anchorX and anchorY are in 16 pixel tiles (the map places the strip
 * that many tiles left of and above the target). Serves the map (AnimatedEffect) and the battle
 * (HitEffect).
 */
public final class Effect {
	/**
	 * Set only by load; an Effect built with the constructor keeps id 0.
	 */
	public int id;
	public String fileName;
	public int anchorX;
	public int anchorY;
	public int frameCount;
	/**
	 * One delay in milliseconds per frame. HitEffect adds up the first frameCount entries, so the
	 * array needs at least frameCount items.
	 */
	public int[] frameDelays;

	public Effect(String fileName, int anchorX, int anchorY, int frameCount, int[] frameDelays) {
		this.fileName = fileName;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.frameCount = frameCount;
		this.frameDelays = frameDelays;
	}

	/**
	 * The effect table is GameData.getEffect; unknown ids return null.
	 */
	public static Effect load(int id) {
		Effect effect = GameData.getEffect(id);
		if(effect != null) {
			effect.id = id;
		}
		return effect;
	}
}
