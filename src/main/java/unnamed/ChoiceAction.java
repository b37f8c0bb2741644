package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Type 19: a choice of up to three options drawn over the map. Layout (StageMap opcode 19): int
 * slot, int option count, 3 x (UTF label, int branch 0-2 the option runs), int default option, int
 * cancel option. Key -1/-2 moves the cursor, -5 picks the option and -7 picks the cancel option;
 * the picked option's branch runs through the trigger.
 */
public final class ChoiceAction extends Action
{
	public int count;
	public Vector[] branches;
	public String[] labels;
	// branch index (0-2) of each option
	public int[] targets;
	public int defaultIndex;
	public int cancelIndex;

	public ChoiceAction(int count, Vector branch1, Vector branch2, Vector branch3, String[] labels, int[] targets, int defaultIndex, int cancelIndex)
	{
		this.type = 19;
		this.count = count;
		this.branches = new Vector[] { branch1, branch2, branch3 };
		this.labels = labels;
		this.targets = targets;
		this.defaultIndex = defaultIndex;
		this.cancelIndex = cancelIndex;
	}

	public final void run(MapEvent trigger)
	{
		GameController game = GameController.instance;
		Graphics g = game.graphics;
		int index = this.defaultIndex;
		// The box sits at the bottom of the screen, one line per option plus a 4 pixel margin.
		int boxHeight = count * TitleScreen.lineHeight + 8;
		// With 3 options and a lineHeight of 16 the box is 56 pixels high, flush with the bottom
		// edge.
		int boxY = TitleScreen.screenHeight - boxHeight;
		// Label x is an 8 pixel margin, then the cursor width, then a 3 pixel gap.
		int textX = 8 + TitleScreen.cursorImage.getWidth() + 3;
		game.resetCanvas();
		while (true)
		{
			game.paintScene();
			g.setColor(6576726);
			g.fillRect(0, boxY, TitleScreen.screenWidth, boxHeight);
			g.setColor(16777215);
			g.drawRect(0, boxY, TitleScreen.screenWidth - 1, boxHeight - 1);
			for (int i = 0; i < count; ++i)
			{
				g.drawString(this.labels[i], textX, boxY + 4 + i * TitleScreen.lineHeight, 0);
			}
			TitleScreen.instance.drawCursor(8, boxY + 4 + index * TitleScreen.lineHeight);
			game.flushCanvas();
			switch (game.pollKey())
			{
				case -1:
					// Up and down wrap: up from option 0 goes to count - 1, down from the last
					// goes to 0.
					index = index > 0 ? index - 1 : count - 1;
					break;
				case -2:
					index = index < count - 1 ? index + 1 : 0;
					break;
				case -5:
					TitleScreen.clearKeyState(game.canvas);
					game.resetCanvas();
					// The branch is looked up through targets, so several options may run the same
					// branch. Cancel runs the branch of cancelIndex's target.
					trigger.runEvents(this.branches[this.targets[index]]);
					return;
				case -7:
					TitleScreen.clearKeyState(game.canvas);
					game.resetCanvas();
					trigger.runEvents(this.branches[this.targets[this.cancelIndex]]);
					return;
			}
			// Any other key, or none, redraws the box after 100 ms.
			TitleScreen.sleepMillis(100);
		}
	}
}
