package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Control data for one frame of an BattleAnimation: partIndex 0 means no part, 1 to 3 start
 * parts[partIndex-1] at this frame; with waitsForPart the frame starts only after that part has
 * played; hideActor and hideHit hide the actor and the hit sprites during the frame.
 */
public final class FrameInfo {
	public int partIndex;
	public boolean waitsForPart;
	public boolean hideActor;
	public boolean hideHit;

	/**
	 * Layout: byte partIndex, bool waitsForPart, bool hideActor, bool hideHit.
	 */
	public FrameInfo(DataInputStream stream) throws IOException {
		// Read as a signed byte. Only 0 to 3 have a meaning.
		this.partIndex = stream.readByte();
		this.waitsForPart = stream.readBoolean();
		this.hideActor = stream.readBoolean();
		this.hideHit = stream.readBoolean();
	}
}
