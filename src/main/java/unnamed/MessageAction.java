/*
 * A script step (type 9) that moves the hero or a zone's sprite through a list of ChoiceItem
 * commands. run picks the actor by target, and execute performs each command in turn, rendering a
 * frame and sleeping for the actor's thinkTimer after each one. A move that starts is stepped to
 * completion by the finishStep helpers, which also render, so the whole script blocks the calling
 * thread. The actor's tile mark is cleared before the script and set again on its final tile
 * afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MessageAction extends Action {
	/**
	 * -1 selects the hero; any other value is matched against zone ids.
	 */
	public int target;
	public boolean reverse;
	public Vector commands;

	/**
	 * Reads an int target, skips a boolean, then reads reverse; an IOException is printed and the
	 * fields keep their defaults.
	 */
	public MessageAction(Vector commands, DataInputStream stream) {
		this.type = 9;
		this.commands = commands;

		try {
			this.target = stream.readInt();
			stream.readBoolean();
			this.reverse = stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void run() {
		int targetId = this.target;
		Vector commandList = this.commands;
		int i = 0;
		while (i < GameController.instance.stage.sections.size()) {
			Zone zone = ((Zone) GameController.instance.stage.sections.elementAt(i));
			// The hero case is tested inside the loop, so with no sections the hero is not moved.
			if (targetId == -1) {
				this.execute(GameController.instance.hero, commandList);
				return;
			}

			if (zone.id == targetId) {
				// Only the first zone with the id is used, and nothing runs if its sprite has no
				// image.
				if (zone.sprite.image != null) {
					this.execute(zone.sprite, commandList);
					return;
				}
				return;
			}

			++i;
		}

	}

	private void execute(Actor actor, Vector commandList) {
		boolean reverse = this.reverse;
		// Clearing the mark first keeps the actor's own tile from counting as occupied while it
		// moves.
		actor.level.tileMarks[actor.tileY][actor.tileX] = 0;

		ChoiceItem command;
		for (int i = 0; i < commandList.size(); ++i) {
			switch ((command = (ChoiceItem) commandList.elementAt(i)).command) {
				case 0:
					if (actor.moveUp(reverse)) {
						finishStepUp(actor);
					}
					break;
				case 1:
					if (actor.moveDown(reverse)) {
						finishStepDown(actor);
					}
					break;
				case 2:
					if (actor.moveLeft(reverse)) {
						finishStepLeft(actor);
					}
					break;
				case 3:
					if (actor.moveRight(reverse)) {
						finishStepRight(actor);
					}
					break;
				case 4:
					// nextInt() % 10 gives -9..9, and only 0, 3, 6 and 9 move the actor, so most
					// rolls leave it in place.
					this.moveInDirection(actor, Actor.random.nextInt() % 10);
					break;
				case 5:
					// Runs only for a Hero actor; it takes one step toward the hero's tile,
					// testing the vertical axis before the horizontal.
					if (actor instanceof Hero) {
						if (GameController.instance.hero.tileY < actor.tileY) {
							if (actor.moveUp(reverse)) {
								finishStepUp(actor);
							}
						} else if (GameController.instance.hero.tileY > actor.tileY) {
							if (actor.moveDown(reverse)) {
								finishStepDown(actor);
							}
						} else if (GameController.instance.hero.tileX < actor.tileX) {
							if (actor.moveLeft(reverse)) {
								finishStepLeft(actor);
							}
						} else if (GameController.instance.hero.tileX > actor.tileX) {
							if (actor.moveRight(reverse)) {
								finishStepRight(actor);
							}
						}
					}
					break;
				case 6:
					if (actor instanceof Hero) {
						if (GameController.instance.hero.tileY >= actor.tileY) {
							if (actor.moveUp(reverse)) {
								finishStepUp(actor);
							}
						} else if (GameController.instance.hero.tileY <= actor.tileY) {
							if (actor.moveDown(reverse)) {
								finishStepDown(actor);
							}
						} else if (GameController.instance.hero.tileX >= actor.tileX) {
							if (actor.moveLeft(reverse)) {
								finishStepLeft(actor);
							}
						} else if (GameController.instance.hero.tileX <= actor.tileX) {
							if (actor.moveRight(reverse)) {
								finishStepRight(actor);
							}
						}
					}
					break;
				case 7:
					// facing uses 0, 3, 6 and 9 for down, up, left and right;
					// moveOppositeDirection maps them the other way round.
					this.moveInDirection(actor, actor.facing);
					break;
				case 8:
					this.moveOppositeDirection(actor, actor.facing);
					break;
				case 9:
					// The third argument to moveToTile is true only when the target is the hero.
					if (this.target == -1) {
						actor.moveToTile(command.x, command.y, true);
					} else {
						actor.moveToTile(command.x, command.y, false);
					}
					break;
				case 10:
					try {
						// An interrupted sleep is ignored, and the script goes on.
						Thread.sleep(command.delay);
					} catch (Exception e) {
						;
					}
					break;
				case 11:
					actor.faceUp();
					break;
				case 12:
					actor.faceDown();
					break;
				case 13:
					actor.faceLeft();
					break;
				case 14:
					actor.faceRight();
					break;
				case 15:
					// Commands 15 and 16 both take their value from command.x.
					actor.baseSpeed = command.x;
					break;
				case 16:
					actor.thinkInterval = command.x;
			}

			GameController.instance.renderFrame();
			TitleScreen.sleepMillis(actor.thinkTimer);
		}

		// Marks the final tile as occupied again.
		actor.occupyTile((int) actor.tileX, (int) actor.tileY);
	}

	/**
	 * A move call that returns true starts a step; this keeps stepping and rendering until
	 * movingUp clears. The three helpers below do the same for the other directions.
	 */
	private static void finishStepUp(Actor actor) {
		while (actor.movingUp) {
			actor.stepUp();
			GameController.instance.renderFrame();
		}

	}

	private static void finishStepDown(Actor actor) {
		while (actor.movingDown) {
			actor.stepDown();
			GameController.instance.renderFrame();
		}

	}

	private static void finishStepLeft(Actor actor) {
		while (actor.movingLeft) {
			actor.stepLeft();
			GameController.instance.renderFrame();
		}

	}

	private static void finishStepRight(Actor actor) {
		while (actor.movingRight) {
			actor.stepRight();
			GameController.instance.renderFrame();
		}

	}

	/**
	 * busy is held true for the duration of the step; a direction other than 0, 3, 6 or 9 does
	 * nothing.
	 */
	private void moveInDirection(Actor actor, int direction) {
		boolean reverse = this.reverse;
		actor.busy = true;
		switch (direction) {
			case 0:
				if (actor.moveDown(reverse)) {
					finishStepDown(actor);
				}
				break;
			case 3:
				if (actor.moveUp(reverse)) {
					finishStepUp(actor);
				}
				break;
			case 6:
				if (actor.moveLeft(reverse)) {
					finishStepLeft(actor);
				}
				break;
			case 9:
				if (actor.moveRight(reverse)) {
					finishStepRight(actor);
				}
		}

		actor.busy = false;
	}

	private void moveOppositeDirection(Actor actor, int direction) {
		boolean reverse = this.reverse;
		actor.busy = true;
		switch (direction) {
			case 0:
				if (actor.moveUp(reverse)) {
					finishStepUp(actor);
				}
				break;
			case 3:
				if (actor.moveDown(reverse)) {
					finishStepDown(actor);
				}
				break;
			case 6:
				if (actor.moveRight(reverse)) {
					finishStepRight(actor);
				}
				break;
			case 9:
				if (actor.moveLeft(reverse)) {
					finishStepLeft(actor);
				}
		}

		actor.busy = false;
	}
}
