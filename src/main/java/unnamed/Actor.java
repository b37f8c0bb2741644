/*
 * Represents a character sprite that walks on a map of 16-pixel tiles. Each move reserves its
 * target tile in the level's tileMarks grid, slides the sprite a few pixels per tick, and releases
 * the old tile when the step completes. update() is the per-tick driver: it continues any step in
 * progress, and otherwise, every few idle ticks, runs the behaviour chosen by aiMode: random
 * wandering, chasing the hero, or a scripted list of ChoiceItem commands. Frames come from a sheet
 * of 3 columns by 4 rows, and the facing value (0, 3, 6, 9) is the first frame of that direction's
 * row. moveToTile instead performs a blocking curved jump that renders its own frames.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor extends Sprite
{
	/**
	 * Shared by every actor and seeded once from the clock, so wandering differs between runs.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Progress of a moveToTile jump in fixed point, from 0 to 10000; reset to 0 once the jump
	 * finishes.
	 */
	public int progress;
	/**
	 * Latest pixel position computed by interpolatePosition, applied with setPosition on each jump
	 * frame.
	 */
	public int tweenX;
	public int tweenY;
	/**
	 * The grid cell the actor counts as standing on. During a step it stays on the old cell until
	 * the last pixel move, while the target cell is already marked.
	 */
	public byte tileX;
	public byte tileY;
	public StageMap level;
	/**
	 * Each table lists sprite-sheet frames for one walk cycle, numbered row by row in a 3-column
	 * sheet, so down uses row 0 and right uses row 3. The middle frame repeats to give a
	 * back-and-forth stride.
	 */
	public static final byte[] upFrames =    { 3, 4, 5, 4 };
	public static final byte[] downFrames =  { 0, 1, 2, 1 };
	public static final byte[] leftFrames =  { 6, 7, 8, 7 };
	public static final byte[] rightFrames = { 9, 10, 11, 10 };
	/**
	 * Position in the current walk table, 0 to 3. It is shared by all directions, so turning
	 * continues the cycle instead of restarting it.
	 */
	public byte frameIndex;
	/**
	 * 0 idles, 1 wanders, 2 chases the hero and 3 runs commands. Other values do nothing but still
	 * reset thinkTimer.
	 */
	public byte aiMode;
	/**
	 * When set by this class it is 0, 3, 6 or 9, matching the first frame of the down, up, left or
	 * right row.
	 */
	public byte facing = 0;
	/**
	 * Pixels moved per tick while stepping. Each move copies baseSpeed into it, so speed 1 takes
	 * 16 ticks to cross a tile and speed 2 takes 8.
	 */
	public byte speed = 1;
	public byte baseSpeed = 1;
	/**
	 * Counts idle ticks. The AI runs when the count exceeds thinkInterval, so the default of 4
	 * gives one AI turn every sixth idle tick.
	 */
	public byte thinkTimer;
	public byte thinkInterval = 4;
	/**
	 * Destination tile set by the move methods and copied into tileX or tileY when the step
	 * completes.
	 */
	public byte targetX;
	public byte targetY;
	public boolean movingUp;
	public boolean movingDown;
	public boolean movingLeft;
	public boolean movingRight;
	/**
	 * Pixels still to travel in the current step, starting from 16, the tile size.
	 */
	public int stepsLeft;
	public Image image;
	public String imageName;
	/**
	 * Number of frame columns and rows in the sheet, not pixel sizes; the frame size is the image
	 * size divided by these.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * When true, walking advances the animation at stepsLeft 16 and 8 of each tile. looping
	 * additionally animates on every AI turn.
	 */
	public boolean animating = true;
	public boolean looping;
	/**
	 * Set for actors drawn with blankImage; such actors never mark tiles as occupied.
	 */
	public boolean noImage;
	/**
	 * While true the face methods ignore requests, which keeps the facing fixed during stepForward
	 * and stepBackward.
	 */
	public boolean busy;
	public byte drawLayer;
	/**
	 * AI turns to skip before the next scripted command; set by command 10.
	 */
	public int waitTicks = 0;
	public int commandIndex = 0;
	public Vector commands;
	public boolean repeatCommands;
	/**
	 * Passed as the force flag of every move: the target tile is neither tested for being free nor
	 * marked, though map bounds are still checked.
	 */
	public boolean forceMove;
	public boolean holdAfterMove = false;
	public static Image blankImage;
	public boolean hidden;
	
	
    /**
     * Builds an imageless actor that uses blankImage and so never blocks tiles, then registers it
     * with the level. tileX and tileY are still 0 here, so loadImage places it at tile (0, 0).
     */
    public Actor(StageMap level)
    {
		super(Actor.blankImage, 3, 4);
		cellWidth = 3;
		cellHeight = 4;
		// level must be set before loadImage, because occupyTile writes into level.tileMarks.
		this.level = level;
		loadImage("", cellWidth, cellHeight);
		// drawLayer is copied from the level's.
		drawLayer = level.drawLayer;
		level.addSprite(this);
    }

    
	/**
	 * Works like the other constructor but loads the named image, so the new actor marks tile (0,
	 * 0) as occupied when a stage exists.
	 */
	public Actor(StageMap level, String imageName)
	{
		super(Actor.blankImage, 3, 4);
		cellWidth = 3;
		cellHeight = 4;
		this.level = level;
		loadImage(imageName, cellWidth, cellHeight);
		drawLayer = level.drawLayer;
		level.addSprite(this);
	}

	
	public final void loadImage(String imageName, int cellWidth, int cellHeight)
    {
    	// An empty name means no picture: the actor uses blankImage and frees its current cell in
    	// the stage's tileMarks.
    	if (imageName.equals(""))
    	{
    		image = blankImage;
    		noImage = true;
    		if (GameController.instance.stage != null)
    		{
    			GameController.instance.stage.tileMarks[tileY][tileX] = 0;
    		}
    	}
    	else
    	{
    		StringBuffer path = new StringBuffer("/images/");
    		noImage = false;
    		image = GameController.instance.loadImage(path.append(imageName).toString());
    		if (GameController.instance.stage != null)
    		{
    			occupyTile(tileX, tileY);
    		}
    	}
    	
    	this.imageName = imageName;
    	// The frame size is the image size divided by the column and row counts. For example, a
    	// 48x64 sheet with 3x4 cells gives 16x16 frames.
    	setImage(image, image.getWidth() / cellWidth, image.getHeight() / cellHeight);
    	// Placing the actor again realigns it on its tile for the new frame size and cancels any
    	// step in progress.
    	placeAt(tileX, tileY);
    	defineReferencePixel(getWidth() / 2, getHeight() / 2);
    }


    /**
     * Snaps the actor onto a tile, centred horizontally with its bottom edge on the tile's bottom.
     * For a 24x32 frame at tile (2, 3), x = 32 - 4 = 28 and y = 48 - 16 = 32. It clears the
     * movement state but leaves tileMarks untouched.
     */
    public final void placeAt(byte tileX, byte tileY)
    {
    	this.tileX = tileX;
    	this.tileY = tileY;
    	this.movingUp = false;
    	this.movingDown = false;
    	this.movingLeft = false;
    	this.movingRight = false;
    	this.stepsLeft = 0;
    	setPosition(tileX * 16 - (getWidth() - 16) / 2, tileY * 16 - (getHeight() - 16));
    }
    

    /**
     * Rounds any direction down to 0, 3, 6 or 9, so 7 becomes 6. Negative values leave facing
     * unchanged, and the frame is never updated here.
     */
    public final void setFacing(int direction)
	{
	    if (direction >= 9)
	    {
	    	facing = 9;
	    }
		else if (direction >= 6)
		{
			facing = 6;
		}
		else if (direction >= 3)
		{
			facing = 3;
		}
		else if (direction >= 0)
		{
			facing = 0;
		}
	}

	
	/**
	 * Starts a one-tile move upward without moving any pixels. It checks the map edge and, unless
	 * forced, that the tile is free; it then reserves the target tile and sets movingUp with 16
	 * pixels to go. When refused it returns false, changing only targetY.
	 */
	public boolean moveUp(boolean force)
	{
		if (imageName != null)
		{
			boolean ok;
			// From row 0 this gives -1, which fails the bounds test before isTileFree could index
			// the array.
			targetY = (byte)(tileY - 1);
			ok = (targetY >= 0);
			ok = (ok && (force || isTileFree(tileX, targetY)));
			if (ok == true)
			{
				if (force == false)
				{
					occupyTile(tileX, targetY);
				}

				speed = baseSpeed;
				movingUp = true;
				stepsLeft = 16;
				return true;
			}
		}

		return false;
	}
	
	
	public boolean moveDown(boolean force)
	{
		if (imageName != null)
		{
			boolean ok;
			targetY = (byte)(tileY + 1);
			ok = (targetY < level.mapHeight);
			ok = (ok && (force || isTileFree(tileX, targetY)));
			if (ok == true)
			{
				if (force == false)
				{
					occupyTile(tileX, targetY);
				}

				speed = baseSpeed;
				movingDown = true;
				stepsLeft = 16;
				return true;
			}
		}

		return false;
	}
	
	
	public boolean moveLeft(boolean force)
	{
		if (imageName != null)
		{
			boolean ok;
			targetX = (byte)(tileX - 1);
			ok = (targetX >= 0);
			ok = (ok && (force || isTileFree(targetX, tileY)));
			if (ok == true)
			{
				if (force == false)
				{
					occupyTile(targetX, tileY);
				}

				speed = baseSpeed;
				movingLeft = true;
				stepsLeft = 16;
				return true;
			}
		}

		return false;
	}
	
	
	public boolean moveRight(boolean force)
	{
		if (imageName != null)
		{
			boolean ok;
			targetX = (byte)(tileX + 1);
			ok = (targetX < level.mapWidth);
			ok = (ok && (force || isTileFree(targetX, tileY)));
			if (ok == true)
			{
				if (force == false)
				{
					occupyTile(targetX, tileY);
				}

				speed = baseSpeed;
				movingRight = true;
				stepsLeft = 16;
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * The grid is indexed row first. Imageless actors skip the write, so they never block others.
	 */
	public final void occupyTile(int tileX, int tileY)
	{
		if (noImage == false)
		{
			level.tileMarks[tileY][tileX] = 1;
		}
	}
	
	
	/**
	 * Turns only when not busy and only when the facing changes, so calling it on every pixel of a
	 * step does not reset the walk animation.
	 */
	public final void faceUp()
	{
		if (busy == false)
		{
			if (facing != 3)
			{
				facing = 3;
				setFrame(3);
			}
		}
	}
	
	
	public final void faceDown()
	{
		if (busy == false)
		{
			if (facing != 0)
			{
				facing = 0;
				setFrame(0);
			}
		}
	}
	
	
	public final void faceLeft()
	{
		if (busy == false)
		{
			if (facing != 6)
			{
				facing = 6;
				setFrame(6);
			}
		}
	}
	
	
	public final void faceRight()
	{
		if (busy == false)
		{
			if (facing != 9)
			{
				facing = 9;
				setFrame(9);
			}
		}
	}
	
	
	/**
	 * Called once per tick. A step in progress always takes priority; only when no moving flag is
	 * set does thinkTimer count toward the next AI turn.
	 */
	public final void update()
	{
		if (movingUp)
		{
			stepUp();
		}
		else if (movingDown)
		{
			stepDown();
		}
		else if (movingLeft)
		{
			stepLeft();
		}
		else if (movingRight)
		{
			stepRight();
		}
		else if (thinkTimer > thinkInterval)
		{
			switch (aiMode)
			{
				case 0:
				{
					break;
				}
				
				case 1:
				{
					wander();
					break;
				}
				
				case 2:
				{
					chasePlayer();
					break;
				}
				
				case 3:
				{
					// Each AI turn spends one tick of the wait, so a wait of 3 delays the next
					// command by three AI turns.
					if (waitTicks > 0)
					{
						waitTicks--;
					}
					else
					{
						runCommands(commands);
					}
					
					break;
				}
			}
			
			thinkTimer = 0;
			
			if (looping)
			{
				animate();
			}
		}
		else
		{
			thinkTimer++;
		}
	}

	
	/**
	 * Picks 0 to 9 at random. Values 0 to 3 try a step in that direction and the rest do nothing,
	 * so a move is tried on about 4 turns in 10. A blocked step still turns the actor.
	 */
	public final void wander()
	{
    	switch (Math.abs(random.nextInt() % 10))
    	{
			case 0:
			{
				stepUp();
				break;
			}
			
			case 1:
			{
				stepDown();
				break;
			}
			
			case 2:
			{
				stepLeft();
				break;
			}
			
			case 3:
			{
				stepRight();
				break;
			}
			
			default:
			{
				break;
			}
        }
    }
    
    
    /**
     * Closes the vertical gap first and falls back to the horizontal axis when the vertical move
     * is refused or not needed. moveX reserves the tile and sets the moving flag, so stepX then
     * makes the first pixel move.
     */
    public final void chasePlayer()
    {
    	if ((GameController.instance.hero.tileY < tileY) && (moveUp(forceMove)))
    	{
    		stepUp();
    	}
    	else if ((GameController.instance.hero.tileY > tileY) && (moveDown(forceMove)))
    	{
    		stepDown();
    	}
    	else if ((GameController.instance.hero.tileX < tileX) && (moveLeft(forceMove)))
    	{
    		stepLeft();
    	}
    	else if ((GameController.instance.hero.tileX > tileX) && (moveRight(forceMove)))
    	{
    		stepRight();
    	}
    }
    
    
    /**
     * Moves away from the hero, vertically first. A hero on the same row or column still takes the
     * up or left branch, so the actor moves even when level with it.
     */
    public final void fleePlayer()
    {
    	if ((GameController.instance.hero.tileY < tileY) && (moveDown(forceMove)))
    	{
    		stepDown();
    	}
    	else if ((GameController.instance.hero.tileY >= tileY) && (moveUp(forceMove)))
    	{
    		stepUp();
    	}
    	else if ((GameController.instance.hero.tileX < tileX) && (moveRight(forceMove)))
    	{
    		stepRight();
    	}
    	else if ((GameController.instance.hero.tileX >= tileX) && (moveLeft(forceMove)))
    	{
    		stepLeft();
    	}
    }
    
    
    /**
     * Runs the single command at commandIndex and advances the index. It is only reached while the
     * actor is idle, and any step it starts is carried on by update. Past the end the list
     * restarts when repeatCommands is set, and the restart itself uses up one AI turn.
     */
    public final void runCommands(Vector commands)
    {
    	if (commandIndex < commands.size())
    	{
        	ChoiceItem command = (ChoiceItem)commands.elementAt(commandIndex);
        	
        	switch (command.command)
        	{
        		case 0: // Walk Up
        		{
        			// With forceMove the moving flag is set first, so stepUp skips moveUp and goes
        			// straight to the pixel move.
        			if (forceMove)
        			{
        				movingUp = true;
        				stepUp();
        			}
        			else
        			{
        				stepUp();
        			}
        			
        			break;
        		}
        		
        		case 1: // Walk Down
        		{
        			if (forceMove)
        			{
        				movingDown = true;
        				stepDown();
        			}
        			else
        			{
        				stepDown();
        			}
        			
        			break;
        		}
        		
        		case 2: // Walk Left
        		{
        			if (forceMove)
        			{
        				movingLeft = true;
        				stepLeft();
        			}
        			else
        			{
        				stepLeft();
        			}
        			
        			break;
        		}
        		
        		case 3: // Walk Right
        		{
        			if (forceMove)
        			{
        				movingRight = true;
        				stepRight();
        			}
        			else
        			{
        				stepRight();
        			}
        			
        			break;
        		}
        		
        		case 4: // Wander
        		{
        			wander();
        			break;
        		}
        		
        		case 5: // Chase
        		{
        			chasePlayer();
        			break;
        		}
        		
        		case 6: // Flee
        		{
        			fleePlayer();
        			break;
        		}
        		
        		case 7: // Step forward
        		{
        			stepForward();
        			break;
        		}
        		
        		case 8: // Step backward
        		{
        			stepBackward();
        			break;
        		}
        		
        		case 9: // Jump by tile offset
        		{
        			// Offsets are relative to the current tile, and this call blocks until the
        			// jump animation ends.
        			moveToTile(command.x, command.y, false);
        			break;
        		}
        		
        		case 10:
        		{
        			waitTicks = command.x;
        			break;
        		}
        		
        		case 11: // Face Up
        		{
        			faceUp();
        			break;
        		}
        		
        		case 12: // Face Down
        		{
        			faceDown();
        			break;
        		}
        		
        		case 13: // Face Left
        		{
        			faceLeft();
        			break;
        		}
        		
        		case 14: // Face Right
        		{
        			faceRight();
        			break;
        		}
        		
        		case 15:
        		{
        			// Takes effect on the next move, which copies baseSpeed into speed.
        			baseSpeed = (byte)command.x;
        			break;
        		}
        		
        		case 16:
        		{
        			thinkInterval = (byte)command.x;
        			break;
        		}
        	}
        	
        	commandIndex++;
    	}
    	else if (repeatCommands)
    	{
    		commandIndex = 0;
    	}
    }
    
    
    /**
     * Shows the current frame of the facing's walk table, then advances frameIndex, wrapping from
     * 3 back to 0.
     */
    public final void animate()
    {
    	switch (facing)
    	{
    		case 0:
    		{
    			setFrame(downFrames[frameIndex]);
    			
    			if (frameIndex < (downFrames.length - 1))
    			{
    				frameIndex++;
    			}
    			else
    			{
    				frameIndex = 0;
    			}
    			
    			break;
    		}
    		
    		case 3:
    		{
    			setFrame(upFrames[frameIndex]);
    			
    			if (frameIndex < (upFrames.length - 1))
    			{
    				frameIndex++;
    			}
    			else
    			{
    				frameIndex = 0;
    			}
    			
    			break;
    		}
    		
    		case 6:
    		{
    			setFrame(leftFrames[frameIndex]);
    			
    			if (frameIndex < (leftFrames.length - 1))
    			{
    				frameIndex++;
    			}
    			else
    			{
    				frameIndex = 0;
    			}
    			
    			break;
    		}
    		
    		case 9:
    		{
    			setFrame(rightFrames[frameIndex]);
    			
    			if (frameIndex < (rightFrames.length - 1))
    			{
    				frameIndex++;
    			}
    			else
    			{
    				frameIndex = 0;
    			}
    			
    			break;
    		}
    	}
    }
    
    
    /**
     * Takes one pixel-step upward. It turns up, starts a move through moveUp if none is running,
     * then moves speed pixels. When stepsLeft reaches zero or less, the old tile is released,
     * tileY takes targetY and the move ends. Returns false only when no move could start.
     */
    public boolean stepUp()
    {
    	faceUp();
    	
    	if ((movingUp == true) || (moveUp(forceMove)))
    	{
    		move(0, -speed);
    		
    		if (((stepsLeft % 8) == 0) && (animating))
    		{
    			animate();
    		}
    		
			stepsLeft -= speed;
			
			if (stepsLeft <= 0)
			{
				// The old cell must be cleared before tileY changes; otherwise the target cell
				// would be freed instead.
				level.tileMarks[tileY][tileX] = 0;
				tileY = targetY;
				
				// This pairs with stepBackward(), which leaves busy set until this step finishes.
				if (holdAfterMove)
				{
					holdAfterMove = false;
					busy = false;
				}
				
				movingUp = false;
			}
    	}
        else
        {
            return false;
        }
    	
    	return true;
    }
    
    
    public boolean stepDown()
    {
    	faceDown();
    	
    	if ((movingDown == true) || (moveDown(forceMove)))
    	{
    		move(0, speed);
    		
    		if (((stepsLeft % 8) == 0) && (animating))
    		{
    			animate();
    		}
    		
			stepsLeft -= speed;
			
			if (stepsLeft <= 0)
			{
				level.tileMarks[tileY][tileX] = 0;
				tileY = targetY;
				
				if (holdAfterMove)
				{
					holdAfterMove = false;
					busy = false;
				}
				
				movingDown = false;
			}
    	}
        else
        {
            return false;
        }
    	
    	return true;
    }
    
    
    public boolean stepLeft()
    {
    	faceLeft();
    	
    	if ((movingLeft == true) || (moveLeft(forceMove)))
    	{
    		move(-speed, 0);
    		
    		if (((stepsLeft % 8) == 0) && (animating))
    		{
    			animate();
    		}
    		
			stepsLeft -= speed;
			
			if (stepsLeft <= 0)
			{
				level.tileMarks[tileY][tileX] = 0;
				tileX = targetX;
				
				if (holdAfterMove)
				{
					holdAfterMove = false;
					busy = false;
				}
				
				movingLeft = false;
			}
    	}
        else
        {
            return false;
        }
    	
    	return true;
    }
    
    
    public boolean stepRight()
    {
    	faceRight();
    	
    	if ((movingRight == true) || (moveRight(forceMove)))
    	{
    		move(speed, 0);
    		
    		if (((stepsLeft % 8) == 0) && (animating))
    		{
    			animate();
    		}
    		
			stepsLeft -= speed;
			
			if (stepsLeft <= 0)
			{
				level.tileMarks[tileY][tileX] = 0;
				tileX = targetX;
				
				if (holdAfterMove)
				{
					holdAfterMove = false;
					busy = false;
				}
				
				movingRight = false;
			}
    	}
        else
        {
            return false;
        }
    	
    	return true;
    }
    
    
    /**
     * Takes one pixel-step in the facing direction. busy blocks turning only during this call;
     * update carries on the rest of the step.
     */
    public final void stepForward()
    {
    	busy = true;
    	
    	switch (facing)
    	{
    		case 0:
    		{
    			stepDown();
    			break;
    		}
    		
    		case 3:
    		{
    			stepUp();
    			break;
    		}
    		
    		case 6:
    		{
    			stepLeft();
    			break;
    		}
    		
    		case 9:
    		{
    			stepRight();
    			break;
    		}
    	}
    	
    	busy = false;
    }
    
    
    /**
     * Steps opposite to the facing while busy stays set, so the face calls inside each pixel step
     * cannot turn the actor. For example, a facing of 0 (down) moves up.
     */
    public final void stepBackward()
    {
    	holdAfterMove = true;
    	busy = true;
    	
    	switch (facing)
    	{
    		case 0:
    		{
    			stepUp();
    			break;
    		}
    		
    		case 3:
    		{
    			stepDown();
    			break;
    		}
    		
    		case 6:
    		{
    			stepRight();
    			break;
    		}
    		
    		case 9:
    		{
    			stepLeft();
    			break;
    		}
    	}
    }
    
    
    /**
     * Jumps by a tile offset along a curved path, drawing ten frames 50 ms apart inside this call,
     * which holds the caller for about half a second. The target must be on the map with no actor
     * mark; map flags are not checked. When requireInput is true the camera follows each frame.
     */
    public final void moveToTile(int tileXOffset, int tileYOffset, boolean requireInput)
    {
    	byte newTileX = (byte)(tileX + tileXOffset);
    	byte newTileY = (byte)(tileY + tileYOffset);

    	if ((newTileX >= 0) && (newTileX < level.mapWidth) && (newTileY >= 0) && (newTileY < level.mapHeight) && (level.tileMarks[newTileY][newTileX] == 0))
    	{
    		int startX = getX();
	    	int startY = getY();
	    	int endX0 = (newTileX * 16);
	    	// The end point is an absolute pixel position, with y raised by half the frame height.
	    	// endX and endY only weight the middle of the path.
	    	int endY0 = (newTileY * 16) - (getHeight() / 2);
	    	int endX = startX + endX0;
	    	int endY = startY + endY0  - (endY0 / 4);
	    	
	    	// Starting from 0, progress takes the values 1000 to 10000, so the loop runs ten times
	    	// and the last frame lands on the end point.
	    	while (progress < 10000)
	    	{
	    		progress += 1000;
	    		interpolatePosition(progress, endX0, endY0, startX, startY, endX, endY);
	    		setPosition(tweenX, tweenY);
	    		
	    		if (requireInput)
	    		{
	    			GameController.instance.centerCamera();
	    		}

	    		GameController.instance.renderFrame();

	    		try 
	    		{
	    			Thread.sleep(50);
	    		}
	    		catch (Exception exception)
	    		{
	    		}
	    	}
	    	
	    	if ((tileYOffset != 0) || (tileXOffset != 0))
	    	{
	    		// The tile is reassigned only for a nonzero offset. The new cell is marked before
	    		// the old one is cleared.
	    		occupyTile(newTileX, newTileY);
	    		level.tileMarks[tileY][tileX] = 0;
	    		tileX = newTileX;
	    		tileY = newTileY;
	    	}
	    	
	    	progress = 0;
    	}
    }
    
    
    /**
     * Passes each axis to interpolate: the start is the point at progress 0, the absolute end is
     * the point at 10000, and the third value is weighted only in between.
     */
    public final void interpolatePosition(int progress, int iX, int iY, int oX, int oY, int tX, int tY)
	{
		tweenX = (interpolate(progress, iX, oX, tX));
		tweenY = (interpolate(progress, iY, oY, tY));
	}

	
	// Fixed-point curve, x runs from 0 to 10000; ends at "from" when x reaches 10000.
	private static int interpolate(int x, long from, long to, long destination)
	{
		// All terms are scaled by 10000 so the integer weights keep four decimal places.
		long fp = from * 10000;
		long op = to * 10000;
		long dp = destination * 10000;
		
		// These are the weights (1-s)^2, s^2 and s(1-s) for s = x/10000. At x = 5000 each is 2500,
		// so from 48, to 32 and destination 80 give (32 + 48 + 80) / 4 = 40.
		long t1 = (10000 - x) * (10000 - x) / 10000;
		long t2 = x * x / 10000;
		long t3 = x * (10000 - x) / 10000;

		long newX = (op * t1 / 10000 + fp * t2 / 10000 + dp * t3 / 10000);
		
		long newXFraction = newX % 10000;
		newX = newX / 10000;
		
		// Rounds halves up for non-negative results; a negative remainder is never rounded.
		if (newXFraction >= 5000)
		{
			newX++;
		}
		
		return (int)newX;
	}
    
    
    /**
     * Free means no actor mark and a zero map flag. The caller must keep both indices inside the
     * map.
     */
    public final boolean isTileFree(int tileX, int tileY)
    {
    	if ((level.tileMarks[tileY][tileX] == 0) && (level.tileFlags[tileY][tileX] == 0))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}


    /**
     * Shows the middle column of the facing's row, one past the facing value, without changing
     * frameIndex.
     */
    public final void showAltFrame()
    {
    	switch (facing)
    	{
    		case 0:
    		{
    			setFrame(1);
    			break;
    		}
    		
    		case 3:
    		{
    			setFrame(4);
    			break;
    		}
    		
    		case 6:
    		{
    			setFrame(7);
    			break;
    		}
    		
    		case 9:
    		{
    			setFrame(10);
    			break;
    		}
    	}
    }
}
