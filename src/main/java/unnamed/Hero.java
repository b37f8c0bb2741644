/*
 * Moves the hero across the StageMap tile grid one tile at a time, optionally dragging an attached
 * zone along with it, and counts finished moves toward a random battle. Each stepX call is one
 * tick. The first tick calls moveX, which checks bounds and tile freedom, reserves tiles through
 * occupyTile and sets the moving flag with stepsLeft at 16. Later ticks shift the hero, and any
 * follower, by speed pixels until stepsLeft runs out; the step then clears the old tile mark,
 * commits the target tile and realigns the follower. tryStartBattle compares moveCount with
 * stepLimit, which resetStepCounter draws again after each battle.
 */
package unnamed;

import current.RPGMIDlet;

public final class Hero extends Actor {
	/**
	 * Set by pressAction when it drops a follower or finds none; nothing in this class sets it
	 * back to false.
	 */
	public boolean actionPressed = false;

	/**
	 * This zone moves in lockstep with the hero. The follower flag that is set says which side of
	 * the hero it sits on, as updateFollower places it.
	 */
	public Zone follower;

	/**
	 * Within this class at most one of these is true: findFollowTarget sets one for the zone it
	 * returns, and pressAction clears all four.
	 */
	public boolean followerAbove,followerBelow,followerLeft,followerRight;

	/**
	 * stepLimit is the number of completed moves tryStartBattle waits for; moveCount counts
	 * completed one-tile moves and is zeroed by resetStepCounter.
	 */
	public int stepLimit,moveCount;

	/**
	 * resetStepCounter reads this.level, so the first step limit needs the level to be set once
	 * the superclass constructor returns.
	 */
	public Hero(StageMap map, String spriteFile) {
		super(map, spriteFile);
		resetStepCounter();
	}

	public final void resetStepCounter() {
		this.moveCount = 0;
		if(this.level.stepLimitRange != 0) {
			// Java's % keeps the sign of nextInt(), so a negative draw lowers the limit. With
			// stepLimitBase 20 and stepLimitRange 5 the limit lands in 16..24. The range check
			// avoids a division by zero.
			this.stepLimit = this.level.stepLimitBase+(this.random.nextInt()%this.level.stepLimitRange);
		}else {
			this.stepLimit = this.level.stepLimitBase;
		}
	}

	/**
	 * Starts a one-tile move up and reserves tiles. When blocked it returns false with movingUp
	 * still unset, so stepUp tries again on its next call. With force set, the hero enters its
	 * target tile without isTileFree. The follower flags decide which tile the follower needs as
	 * well.
	 */
	public final boolean moveUp(boolean force) {
		// Every new move starts at baseSpeed, whatever speed the previous move used.
		this.speed = this.baseSpeed;
		this.targetY = (byte)(this.tileY-1);
		// Follower ahead in the direction of travel: the hero steps into the follower's tile, so
		// only the tile two rows up is checked and reserved. The hero's current tile is released
		// at once unless force is set. The follower's forceMove, not force, waives the check.
		if(this.followerAbove) {
			int dy2 = this.targetY-1;
			if(dy2<0 || !this.follower.sprite.forceMove && !this.isTileFree(this.tileX,dy2)) return false;
			this.occupyTile(this.tileX,dy2);
			if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
			this.movingUp = true;
			this.stepsLeft = 16;
			return true;
		}else if(this.followerBelow) {
			if(this.targetY<0 || !force && !this.isTileFree(this.tileX,this.targetY)) return false;
			this.occupyTile(this.tileX,this.targetY);
			if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY+1][this.tileX] = 0;
			this.movingUp = true;
			this.stepsLeft = 16;
			return true;
		}else if(this.followerLeft) {
			// Follower beside: both tiles in the row above are checked and reserved and both
			// current tiles are released; force waives the hero's half and the follower's
			// forceMove waives the follower's half.
			int tx = this.tileX-1;
			if((!force && !this.isTileFree(this.tileX,this.targetY) || !this.follower.sprite.forceMove && !this.isTileFree(tx,this.targetY))) return false;
			this.occupyTile(this.tileX,this.targetY);
			this.occupyTile(tx,this.targetY);
			if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
			if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][tx] = 0;
			this.movingUp = true;
			this.stepsLeft = 16;
			return true;
		}else if(this.followerRight) {
			int tx = this.tileX+1;
			if((!force && !this.isTileFree(this.tileX,this.targetY) || !this.follower.sprite.forceMove && !this.isTileFree(tx,this.targetY))) return false;
			this.occupyTile(this.tileX,this.targetY);
			this.occupyTile(tx,this.targetY);
			if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
			if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][tx] = 0;
			this.movingUp = true;
			this.stepsLeft = 16;
			return true;
		}else {
			// No follower: force skips both the freedom check and the reservation of the target
			// tile.
			if(this.targetY<0 || !force && !this.isTileFree(this.tileX,this.targetY)) {
				return false;
			}
			if(!force) this.occupyTile(this.tileX,this.targetY);
			this.movingUp = true;
			this.stepsLeft = 16;
			return true;
		}
	}

	/**
	 * Mirrors moveUp with mapHeight as the bound. Here followerBelow leads and needs the tile two
	 * rows down, while followerAbove trails and has its tile released.
	 */
	public final boolean moveDown(boolean force) {
		this.speed = this.baseSpeed;
		this.targetY = (byte)(this.tileY+1);
		if(this.followerAbove) {
			if(this.targetY<this.level.mapHeight && (force || this.isTileFree(this.tileX,this.targetY))) {
				this.occupyTile(this.tileX,this.targetY);
				if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY-1][this.tileX] = 0;
				this.movingDown = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerBelow) {
			int dy2 = this.targetY+1;
			if(dy2<this.level.mapHeight && (this.follower.sprite.forceMove || this.isTileFree(this.tileX,dy2))) {
				this.occupyTile(this.tileX,dy2);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				this.movingDown = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerLeft) {
			if(this.targetY<this.level.mapHeight) {
				int tx = this.tileX-1;
				if((force || this.isTileFree(this.tileX,this.targetY)) && (this.follower.sprite.forceMove || this.isTileFree(tx,this.targetY))) {
					this.occupyTile(this.tileX,this.targetY);
					this.occupyTile(tx,this.targetY);
					if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
					if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][tx] = 0;
					this.movingDown = true;
					this.stepsLeft = 16;
					return true;
				}
			}
		}else if(this.followerRight) {
			if(this.targetY<this.level.mapHeight) {
				int tx = this.tileX+1;
				if((force || this.isTileFree(this.tileX,this.targetY)) && (this.follower.sprite.forceMove || this.isTileFree(tx,this.targetY))) {
					this.occupyTile(this.tileX,this.targetY);
					this.occupyTile(tx,this.targetY);
					if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
					if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][tx] = 0;
					this.movingDown = true;
					this.stepsLeft = 16;
					return true;
				}
			}
		}else if(this.targetY<this.level.mapHeight && (force || this.isTileFree(this.tileX,this.targetY))) {
			if(!force) this.occupyTile(this.tileX,this.targetY);
			this.movingDown = true;
			this.stepsLeft = 16;
			return true;
		}
		return false;
	}

	/**
	 * Mirrors moveUp along the row. followerLeft leads and needs the tile at targetX-1,
	 * followerRight trails and has the tile at tileX+1 released, and a follower above or below
	 * needs both tiles in column targetX.
	 */
	public final boolean moveLeft(boolean force) {
		int ty;
		this.speed = this.baseSpeed;
		this.targetX = (byte)(this.tileX-1);
		if(this.followerAbove) {
			ty = this.tileY-1;
			if(this.targetX>=0 && (force || this.isTileFree(this.targetX,this.tileY)) && (this.follower.sprite.forceMove || this.isTileFree(this.targetX,ty))) {
				this.occupyTile(this.targetX,this.tileY);
				this.occupyTile(this.targetX,ty);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				if(!this.follower.sprite.forceMove) this.level.tileMarks[ty][this.tileX] = 0;
				this.movingLeft = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerBelow) {
			int ty2 = this.tileY+1;
			if(this.targetX>=0 && (force || this.isTileFree(this.targetX,this.tileY)) && (this.follower.sprite.forceMove || this.isTileFree(this.targetX,ty2))) {
				this.occupyTile(this.targetX,this.tileY);
				this.occupyTile(this.targetX,ty2);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				if(!this.follower.sprite.forceMove) this.level.tileMarks[ty2][this.tileX] = 0;
				this.movingLeft = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerLeft) {
			int tx = this.targetX-1;
			if(tx>=0 && (this.follower.sprite.forceMove || this.isTileFree(tx,this.tileY))) {
				this.occupyTile(tx,this.tileY);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				this.movingLeft = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerRight) {
			if(this.targetX>=0 && (force || this.isTileFree(this.targetX,this.tileY))) {
				this.occupyTile(this.targetX,this.tileY);
				if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][this.tileX+1] = 0;
				this.movingLeft = true;
				this.stepsLeft = 16;
				return true;
			}
		}else {
			if(this.targetX>=0 && (force || this.isTileFree(this.targetX,this.tileY))) {
				if(!force) this.occupyTile(this.targetX,this.tileY);
				this.movingLeft = true;
				this.stepsLeft = 16;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors moveLeft with mapWidth as the bound; followerRight leads and needs the tile at
	 * targetX+1, followerLeft trails.
	 */
	public final boolean moveRight(boolean force) {
		int ty;
		this.speed = this.baseSpeed;
		this.targetX = (byte)(this.tileX+1);
		if(this.followerAbove) {
			ty = this.tileY-1;
			if(this.targetX<this.level.mapWidth && (force || this.isTileFree(this.targetX,this.tileY)) && (this.follower.sprite.forceMove || this.isTileFree(this.targetX,ty))) {
				this.occupyTile(this.targetX,this.tileY);
				this.occupyTile(this.targetX,ty);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				if(!this.follower.sprite.forceMove) this.level.tileMarks[ty][this.tileX] = 0;
				this.movingRight = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerBelow) {
			ty = this.tileY+1;
			if(this.targetX<this.level.mapWidth && (force || this.isTileFree(this.targetX,this.tileY)) && (this.follower.sprite.forceMove || this.isTileFree(this.targetX,ty))) {
				this.occupyTile(this.targetX,this.tileY);
				this.occupyTile(this.targetX,ty);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				if(!this.follower.sprite.forceMove) this.level.tileMarks[ty][this.tileX] = 0;
				this.movingRight = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerLeft) {
			if(this.targetX<this.level.mapWidth && (force || this.isTileFree(this.targetX,this.tileY))) {
				this.occupyTile(this.targetX,this.tileY);
				if(!this.follower.sprite.forceMove) this.level.tileMarks[this.tileY][this.tileX-1] = 0;
				this.movingRight = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.followerRight) {
			int tx = this.targetX+1;
			if(tx<this.level.mapWidth && (this.follower.sprite.forceMove || this.isTileFree(tx,this.tileY))) {
				this.occupyTile(tx,this.tileY);
				if(!force) this.level.tileMarks[this.tileY][this.tileX] = 0;
				this.movingRight = true;
				this.stepsLeft = 16;
				return true;
			}
		}else if(this.targetX<this.level.mapWidth && (force || this.isTileFree(this.targetX,this.tileY))) {
			if(!force) this.occupyTile(this.targetX,this.tileY);
			this.movingRight = true;
			this.stepsLeft = 16;
			return true;
		}
		return false;
	}

	/**
	 * Each no-argument overload runs one tick of the matching stepX and drops its result.
	 */
	public final void moveUp() {
		this.stepUp();
	}

	public final void moveDown() {
		this.stepDown();
	}

	public final void moveLeft() {
		this.stepLeft();
	}

	public final void moveRight() {
		this.stepRight();
	}

	/**
	 * Toggles the follower. If one is attached, or none is found, the follower is dropped, every
	 * side flag is cleared and actionPressed is set. Otherwise the found zone becomes the follower.
	 */
	public final void pressAction() {
		Zone zone = this.findFollowTarget();
		// findFollowTarget runs even while a follower is attached. Any side flag it sets then is
		// cleared by this branch, which is how a second press detaches.
		if(this.follower != null || zone == null) {
			this.follower = null;
			this.followerAbove = false;
			this.followerBelow = false;
			this.followerLeft = false;
			this.followerRight = false;
			this.actionPressed = true;
		}else {
			this.follower = zone;
		}
		// drain pending key presses
		while(GameController.instance.pollKey() != 0) {}
	}

	/**
	 * Looks for a zone whose sprite is hidden and stands on the tile the hero faces. A matching
	 * case sets the side flag before returning the zone, so the caller gets both together.
	 */
	private Zone findFollowTarget() {
		int i = 0;
		// Zones are tested in list order and the first match wins. Facing 0 checks the tile below,
		// 3 the tile above, 6 the tile to the left and 9 the tile to the right; any other facing
		// matches nothing.
		while(i < this.level.sections.size()) {
			Zone zone;
			if((zone = (Zone)this.level.sections.elementAt(i)).sprite.hidden) {
				switch(this.facing) {
				case 0:
					if(zone.sprite.tileY != this.tileY+1 || zone.sprite.tileX != this.tileX) break;
					this.followerBelow = true;
					return zone;
				case 3:
					if(zone.sprite.tileY != this.tileY-1 || zone.sprite.tileX != this.tileX) break;
					this.followerAbove = true;
					return zone;
				case 6:
					if(zone.sprite.tileX != this.tileX-1 || zone.sprite.tileY != this.tileY) break;
					this.followerLeft = true;
					return zone;
				case 9:
					if(zone.sprite.tileX != this.tileX+1 || zone.sprite.tileY != this.tileY) break;
					this.followerRight = true;
					return zone;
				}
			}
			++i;
		}
		return null;
	}

	/**
	 * The hero turns to face up even when the move is refused. When moveUp returns false, movingUp
	 * stays unset, so the next call retries the start. Example with speed 4: stepsLeft goes 16,
	 * 12, 8, 4, 0, so four ticks move the hero and follower 16 pixels.
	 */
	public final boolean stepUp() {
		this.faceUp();
		if(!this.movingUp && !this.moveUp(this.forceMove)) {
			return false;
		}
		this.move(0,-this.speed);
		if(this.follower != null) {
			this.follower.sprite.move(0,-this.speed);
		}
		// stepsLeft is tested before it is lowered, so with speed 4 animate runs at 16 and at 8,
		// twice per tile.
		if((this.stepsLeft % 8) == 0 && this.animating) {
			this.animate();
		}
		this.stepsLeft -= this.speed;
		// The move ends here: moveCount rises, the old tile's mark is cleared, tileY takes the
		// target, and the follower's tile coordinates follow. A pending holdAfterMove releases
		// busy.
		if(this.stepsLeft <= 0) {
			++this.moveCount;
			this.level.tileMarks[this.tileY][this.tileX] = 0;
			this.tileY = this.targetY;
			if(this.follower != null) {
				this.updateFollower();
			}
			if(this.holdAfterMove) {
				this.holdAfterMove = false;
				this.busy = false;
			}
			this.movingUp = false;
		}
		// The camera is clamped on every tick, along the vertical axis only.
		GameController.instance.clampCameraY();
		return true;
	}

	/**
	 * Same tick logic as stepUp, moving down through moveDown.
	 */
	public final boolean stepDown() {
		this.faceDown();
		if(!this.movingDown && !this.moveDown(this.forceMove)) {
			return false;
		}
		this.move(0,this.speed);
		if(this.follower != null) {
			this.follower.sprite.move(0,this.speed);
		}
		if((this.stepsLeft % 8) == 0 && this.animating) {
			this.animate();
		}
		this.stepsLeft -= this.speed;
		if(this.stepsLeft <= 0) {
			++this.moveCount;
			this.level.tileMarks[this.tileY][this.tileX] = 0;
			this.tileY = this.targetY;
			if(this.follower != null) {
				this.updateFollower();
			}
			if(this.holdAfterMove) {
				this.holdAfterMove = false;
				this.busy = false;
			}
			this.movingDown = false;
		}
		GameController.instance.clampCameraY();
		return true;
	}

	/**
	 * Same tick logic as stepUp along the row, committing tileX and clamping the camera
	 * horizontally.
	 */
	public final boolean stepLeft() {
		this.faceLeft();
		if(!this.movingLeft && !this.moveLeft(this.forceMove)) {
			return false;
		}
		this.move(-this.speed,0);
		if(this.follower != null) {
			this.follower.sprite.move(-this.speed,0);
		}
		if((this.stepsLeft % 8) == 0 && this.animating) {
			this.animate();
		}
		this.stepsLeft -= this.speed;
		if(this.stepsLeft <= 0) {
			++this.moveCount;
			this.level.tileMarks[this.tileY][this.tileX] = 0;
			this.tileX = this.targetX;
			if(this.follower != null) {
				this.updateFollower();
			}
			if(this.holdAfterMove) {
				this.holdAfterMove = false;
				this.busy = false;
			}
			this.movingLeft = false;
		}
		GameController.instance.clampCameraX();
		return true;
	}

	/**
	 * Same tick logic as stepLeft, moving right through moveRight.
	 */
	public final boolean stepRight() {
		this.faceRight();
		if(!this.movingRight && !this.moveRight(this.forceMove)) {
			return false;
		}
		this.move(this.speed,0);
		if(this.follower != null) {
			this.follower.sprite.move(this.speed,0);
		}
		if(this.stepsLeft % 8 == 0 && this.animating) {
			this.animate();
		}
		this.stepsLeft -= this.speed;
		if(this.stepsLeft <= 0) {
			++this.moveCount;
			this.level.tileMarks[this.tileY][this.tileX] = 0;
			this.tileX = this.targetX;
			if(this.follower != null) {
				this.updateFollower();
			}
			if(this.holdAfterMove) {
				this.holdAfterMove = false;
				this.busy = false;
			}
			this.movingRight = false;
		}
		GameController.instance.clampCameraX();
		return true;
	}

	/**
	 * Only tile coordinates change here; the follower's pixel position already moved with the hero
	 * on each tick. With no side flag set the follower's tiles stay as they were.
	 */
	private void updateFollower() {
		if(this.followerAbove) {
			this.follower.sprite.tileX = this.tileX;
			this.follower.sprite.tileY = (byte)(this.tileY-1);
		}else if(this.followerBelow) {
			this.follower.sprite.tileX = this.tileX;
			this.follower.sprite.tileY = (byte)(this.tileY+1);
		}else if(this.followerLeft) {
			this.follower.sprite.tileX = (byte)(this.tileX-1);
			this.follower.sprite.tileY = this.tileY;
		}else if(this.followerRight) {
			this.follower.sprite.tileX = (byte)(this.tileX+1);
			this.follower.sprite.tileY = this.tileY;
		}
	}

	public final void tryStartBattle() {
		// Checks only between tiles (stepsLeft not above zero), only while GameData.soundOn is
		// true, and only on a level with at least one team.
		if(!GameData.soundOn || this.stepsLeft > 0 || this.level.teamIds == null || this.level.teamIds.length <= 0) {
			return;
		}
		boolean eventReady = false;
		int i = 0;
		// A condition of -1 allows its team outright; any other value is an index into flagTable.
		// One allowed team is enough.
		while(i < this.level.teamConditions.length) {
			if(this.level.teamConditions[i] == -1 || GameController.instance.config.flagTable[this.level.teamConditions[i]]) {
				eventReady = true;
				break;
			}
			++i;
		}
		// With stepLimit 20, the check first passes on the 21st completed move.
		if(eventReady && this.moveCount > this.stepLimit) {
			this.resetStepCounter();
			StageMap.stopSound();
			BattleScene battle = new BattleScene(GameController.instance.canvas,GameController.instance.graphics,this.level.teamIds,this.level.teamWeights,this.level.teamConditions);
			battle.run();
			// won is read after run returns, before BattleScene.current is cleared.
			boolean won = battle.won;
			BattleScene.current = null;
			System.gc();
			if(!won) {
				GameController.instance.showGameOver();
			}else {
				StageMap.playSoundFile("/sound/",StageMap.eventMusic,-1);
			}
			// Both caches are cleared whether the battle was won or lost.
			RPGMIDlet.instance.pack.records.clear();
			RPGMIDlet.instance.pack.cache.clear();
		}
	}
}
