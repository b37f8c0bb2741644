/*
 * Pairs one actor placed on the map with the ordered MapEvent pages that drive it, all read from
 * the controller's shared text stream. runTriggers() lets the highest passing page win, and
 * hasFlag() answers the per-zone flag bits those pages test.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

// 地图上的一个区域：一个精灵和它的触发器
public final class Zone
{
	// 区域的编号
	public int id;
	// activeIndex表示当前激活的触发器下标，-1表示没有
	public int activeIndex = -1;
	// 该区域内所有的触发器
	public Vector triggers = new Vector();
	// 该区域的精灵
	public Actor sprite;
	
	/**
	 * If a read fails, the error is printed and sprite may stay null.
	 */
	public Zone(final StageMap level)
	{
		final DataInputStream stream = GameController.instance.textStream;
		byte x = 0;
		byte y = 0;
		try
		{
			this.id = stream.readInt();
			// 记录该精灵的初始时候的位置
			x = stream.readByte();
			y = stream.readByte();
			this.sprite = new Actor(level);
			sprite.placeAt(x, y);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Later pages take priority, and pages below a passing one are neither checked nor updated.
	 * Icon slots are restored because runEvents zeroes them.
	 */
	public final void runTriggers(final boolean canFire)
	{
		int[] savedIcons = new int[2];
		savedIcons[0] = GameCanvas.iconIndex[0];
		savedIcons[1] = GameCanvas.iconIndex[1];
		
		int i;
		for (i = this.triggers.size() - 1; i >= 0; i--)
		{
			// 执行Trigger
			if (((MapEvent) this.triggers.elementAt(i)).check(canFire))
			{
				break;
			}
		}
		
		GameCanvas.iconIndex = savedIcons;
	}
	
	/**
	 * Flag -1 always passes. Flags 0 to 3 test bits 1, 2, 4 and 8 of this zone's byte in
	 * zoneFlags, indexed by id; any other flag fails.
	 */
	public final boolean hasFlag(final int flag)
	{
		if (flag == -1)
		{
			return true;
		}
		byte bits = GameController.instance.stage.zoneFlags[this.id];
		switch (flag)
		{
			case 0:
			{
				return (bits & 0x1) != 0x0;
			}
			case 1:
			{
				return (bits & 0x2) != 0x0;
			}
			case 2:
			{
				return (bits & 0x4) != 0x0;
			}
			case 3:
			{
				return (bits & 0x8) != 0x0;
			}
			default:
			{
				return false;
			}
		}
	}
}
