package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Type 0: map transfer. Layout: int map id, byte tile x, byte tile y, byte facing. Running it
 * records the destination in the game data and builds the new map the way the first one is built.
 */
public final class Command extends Action
{
	// destination map id
	public int code;
	public byte x;
	public byte y;
	public byte facing;

	public Command(DataInputStream stream)
	{
		this.type = 0;
		try
		{
			this.code = stream.readInt();
			this.x = stream.readByte();
			this.y = stream.readByte();
			this.facing = stream.readByte();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final void run()
	{
		GameController game = GameController.instance;
		GameData config = game.config;
		// The hero keeps its image, speed and think interval on the new map.
		config.heroImage = game.hero.imageName;
		config.heroSpeed = game.hero.baseSpeed;
		config.heroThinkTimer = game.hero.thinkTimer;
		config.mapId = this.code;
		config.heroX = this.x;
		config.heroY = this.y;
		config.heroFacing = this.facing;
		// The old track name is kept because loadStage sets StageMap.soundName for the new map.
		String music = StageMap.soundName;
		// config is filled first because the new stage is built from it.
		game.releaseResources();
		game.loadStage();
		// The music goes on when the new map has the same one; otherwise the new map's plays.
		if (!music.equals(StageMap.soundName))
		{
			StageMap.stopSound();
		}
		StageMap.playSound();
	}
}
