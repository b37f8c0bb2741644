package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One move-route step (opcode 107). Layout: byte command (0-3 walk up/down/left/right, 4 wander,
 * 5 chase, 6 flee, 7 step forward, 8 step backward, 9 jump, 10 wait, 11-14 face, 15 speed,
 * 16 frequency), byte x, byte y. x and y are the jump offsets; x is also the value of the wait (in 100 ms),
 * speed and frequency steps.
 */
public final class ChoiceItem
{
	public byte command;
	public byte x;
	public byte y;
	// wait time in ms (command 10)
	public int delay;

	public ChoiceItem(DataInputStream stream)
	{
		try
		{
			this.command = stream.readByte();
			this.x = stream.readByte();
			this.y = stream.readByte();
			// delay is set for every command, not only waits: x 5 gives 500 ms. If reading fails,
			// the fields not yet read stay 0.
			this.delay = this.x * 100;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
