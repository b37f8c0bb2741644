/*
 * Holds one conditional page of a map zone. The constructor reads its trigger conditions and
 * optional sprite settings from the controller's shared text stream in a fixed order. Zone calls
 * check() on each update; when the switches, zone flag and counter pass, the page becomes the
 * zone's active index, copying its sprite settings onto the zone's actor if that index changed,
 * and then fires its event list according to the trigger type. runEvents() dispatches each action
 * by its numeric type and afterwards turns the actor back to the facing it had before.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * 数据格式
 * <br>
 * bool 是否带有精灵数据
 * uint8 触发类型
 * int16 开关id
 * int16 第二个开关id
 * int16 变量id
 * int16 变量最小值
 * uint8 区域标志<br/>
 */
public final class MapEvent
{
	// 触发需要打开的开关，-1表示不需要
	public short switchId;
	// 第二个需要打开的开关，-1表示不需要
	public short altSwitchId;
	// 在区域触发器列表中的下标
	public byte zoneIndex;
	// 指标id
	public short varId;
	// 指标需求数量
	public short varMin;
	// 区域标志位
	public byte zoneFlag;
	/**
	 * Trigger mode used by check(): 1 means the hero is standing on the actor's tile, 2 means the
	 * action key is pressed while facing it, 3 means every check, and 4 means the action key is
	 * pressed on its tile. fire() handles 0 and a switch-gated 3. It stays -1 if the first stream
	 * read fails.
	 */
	public byte type = -1;
	/**
	 * Owner whose actor, active index and trigger count this page reads and changes; the
	 * two-argument constructor leaves it null.
	 */
	public Zone zone;
	// 这里的一个触发数组写一个事件的数组（事件包括文字，动画，战斗等）
	public Vector events = new Vector();
	// 精灵图片的名称
	public String imageName = "";
	// 角色地图上的初始方向
	public byte startFacing = 0;
	// 精灵的行动模式
	public byte moveMode;
	// 基础速度
	public byte baseSpeed = 0x4;
	// 思考间隔
	public byte thinkInterval = 0x4;
	// 精灵的动作指令列表
	public Vector commands;
	// 指令反复播放
	public boolean repeatCommands;
	// 强制移动
	public boolean forceMove;
	// 移动中锁
	public boolean walkAnimation;
	// 走过物体
	public boolean stepAnimation;
	// 图案不存在
	public boolean noImage;
	/**
	 * Copied onto the actor's busy field in applyBehaviour().
	 */
	public boolean fixedFacing;
	// 精灵新的图层，0表示不变
	public byte layer;
	/**
	 * Copied onto the actor's hidden field in applyBehaviour().
	 */
	public boolean followable;
	// 为true后不再执行任何事件
	public static boolean eventsHalted = false;
	// 执行过结束事件后不再更新精灵
	public boolean finished = false;
	
	/**
	 * The stream must be positioned at this event's record, since fields are read strictly in
	 * order and the sprite block only when the first boolean is true. zoneIndex takes the current
	 * trigger count, so it equals this page's index only if the page is appended to zone.triggers
	 * next. On a read failure the error is printed and the unread fields keep their defaults.
	 */
	public MapEvent(final Zone zone, final Vector commands)
	{
		try
		{
			this.zone = zone;
			this.commands = commands;
			final boolean hasSprite = GameController.instance.textStream.readBoolean();
			this.type = GameController.instance.textStream.readByte();
			// 觸發開關
			this.switchId = GameController.instance.textStream.readShort();
			this.altSwitchId = GameController.instance.textStream.readShort();
			this.varId = GameController.instance.textStream.readShort();
			this.varMin = GameController.instance.textStream.readShort();
			this.zoneFlag = GameController.instance.textStream.readByte();
			this.zoneIndex = (byte) zone.triggers.size();
			if (hasSprite)
			{
				this.baseSpeed = GameController.instance.textStream.readByte();
				this.thinkInterval = GameController.instance.textStream.readByte();
				this.moveMode = GameController.instance.textStream.readByte();
				this.repeatCommands = GameController.instance.textStream.readBoolean();
				this.forceMove = GameController.instance.textStream.readBoolean();
				this.imageName = GameController.instance.textStream.readUTF();
				this.startFacing = GameController.instance.textStream.readByte();
				this.walkAnimation = GameController.instance.textStream.readBoolean();
				this.stepAnimation = GameController.instance.textStream.readBoolean();
				this.noImage = GameController.instance.textStream.readBoolean();
				this.fixedFacing = GameController.instance.textStream.readBoolean();
				this.layer = GameController.instance.textStream.readByte();
				this.followable = GameController.instance.textStream.readBoolean();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets only the type and switch; fire() reads nothing else apart from the still-empty event
	 * list.
	 */
	public MapEvent(final byte type, final short switchId)
	{
		this.type = type;
		this.switchId = switchId;
	}
	
	/**
	 * Reached only from check() when this page becomes active. The image reloads on every such
	 * change, but movement settings are copied only when imageName is non-empty; otherwise the
	 * actor keeps the previous page's settings.
	 */
	private void applySprite()
	{
		// 改變精靈的圖片，精靈的圖片，其實是一系列的圖片，會動的
		// 图片初始化
		this.zone.sprite.imageName = this.imageName;
		this.zone.sprite.loadImage(this.zone.sprite.imageName, 3, 4);
		if (!this.imageName.equals(""))
		{
			this.applyBehaviour();
		}
		// 角色地图上的初始方向
		this.zone.sprite.setFrame(this.startFacing);
		this.zone.sprite.setFacing(this.startFacing);
	}
	
	private void applyBehaviour()
	{
		// 精灵的动作指令列表
		this.zone.sprite.commands = this.commands;
		// base animation speed
		this.zone.sprite.baseSpeed = this.baseSpeed;
		// loop指令
		this.zone.sprite.repeatCommands = this.repeatCommands;
		// forced to move
		this.zone.sprite.forceMove = this.forceMove;
		// think interval
		this.zone.sprite.thinkInterval = this.thinkInterval;
		// move mode
		this.zone.sprite.aiMode = this.moveMode;
		// commands
		this.zone.sprite.commands = this.commands;
		// animating = lockMovement
		this.zone.sprite.animating = this.walkAnimation;
		// animates in place between moves
		this.zone.sprite.looping = this.stepAnimation;
		// remove picture
		this.zone.sprite.noImage = this.noImage;
		this.zone.sprite.busy = this.fixedFacing;
		this.zone.sprite.hidden = this.followable;
		// A nonzero layer moves the actor between the level's draw lists. It is removed from the
		// list matching its current drawLayer (1 lower, 2 middle, 3 upper) before drawLayer
		// changes, so addSprite files it under the new layer. For any other current layer, nothing
		// moves.
		if (this.layer != 0)
		{
			switch (this.zone.sprite.drawLayer)
			{
				case 1:
				{
					this.zone.sprite.level.lowerSprites.removeElement(this.zone.sprite);
					this.zone.sprite.drawLayer = this.layer;
					this.zone.sprite.level.addSprite(this.zone.sprite);
					break;
				}
				case 2:
				{
					this.zone.sprite.level.middleSprites.removeElement(this.zone.sprite);
					this.zone.sprite.drawLayer = this.layer;
					this.zone.sprite.level.addSprite(this.zone.sprite);
					break;
				}
				case 3:
				{
					this.zone.sprite.level.upperSprites.removeElement(this.zone.sprite);
					this.zone.sprite.drawLayer = this.layer;
					this.zone.sprite.level.addSprite(this.zone.sprite);
					break;
				}
			}
		}
		if (this.noImage)
		{
			// 清除该格子的标记
			this.zone.sprite.level.tileMarks[this.zone.sprite.tileY][this.zone.sprite.tileX] = 0;
		}
	}
	
	/**
	 * Zone stops scanning at the first true result, so a passing page hides all lower pages even
	 * when canFire is false. A condition with a negative id is skipped.
	 */
	public final boolean check(final boolean canFire)
	{
		boolean b = true;
		if (this.switchId >= 0)
		{
			// 开关条件
			b = GameController.instance.config.flagTable[this.switchId];
		}
		// hasFlag fails for any flag above 3.
		if (b && this.zoneFlag >= 0)
		{
			b &= this.zone.hasFlag(this.zoneFlag);
		}
		// This is a plain assignment, but it is only reached while b is true, so it acts as an AND
		// with the first switch.
		if (b && this.altSwitchId >= 0)
		{
			// 替代开关 和上面的开关是并列的
			b = GameController.instance.config.flagTable[this.altSwitchId];
		}
		// For example, with varMin 5 a counter of 4 fails and 5 passes.
		if (b && this.varId >= 0)
		{
			b &= (GameController.instance.config.counterTable[this.varId] >= this.varMin);
		}
		if (b)
		{
			// Settings are applied only when the active page changes, not on every update of a
			// page that stays active.
			if (this.zone.activeIndex != this.zoneIndex)
			{
				this.applySprite();
			}
			this.zone.activeIndex = this.zoneIndex;
			if (canFire)
			{
				switch (this.type)
				{
					// 玩家停在该格子上时触发
					case 1:
					{
						if (GameController.instance.hero.stepsLeft == 0 && GameController.instance.hero.tileX == this.zone.sprite.tileX && GameController.instance.hero.tileY == this.zone.sprite.tileY)
						{
							GameController.instance.hero.showAltFrame();
							this.runEvents(this.events);
						}
						break;
					}
					// 玩家面对该格子按键时触发
					case 2:
					{
						if (!GameController.instance.hero.actionPressed)
						{
							break;
						}
						GameController.instance.hero.showAltFrame();
						// Facing codes map to tile offsets: 0 checks the tile below (tileY + 1), 3
						// the tile above, 6 the tile to the left and 9 the tile to the right.
						switch (GameController.instance.hero.facing)
						{
							case 0:
							{
								if (GameController.instance.hero.tileY + 1 == this.zone.sprite.tileY && GameController.instance.hero.tileX == this.zone.sprite.tileX)
								{
									this.runEvents(this.events);
								}
								break;
							}
							case 3:
							{
								if (GameController.instance.hero.tileY - 1 == this.zone.sprite.tileY && GameController.instance.hero.tileX == this.zone.sprite.tileX)
								{
									this.runEvents(this.events);
								}
								break;
							}
							case 6:
							{
								if (GameController.instance.hero.tileX - 1 == this.zone.sprite.tileX && GameController.instance.hero.tileY == this.zone.sprite.tileY)
								{
									this.runEvents(this.events);
								}
								break;
							}
							case 9:
							{
								if (GameController.instance.hero.tileX + 1 == this.zone.sprite.tileX && GameController.instance.hero.tileY == this.zone.sprite.tileY)
								{
									this.runEvents(this.events);
								}
								break;
							}
						}
						break;
					}
					// 直接触发
					case 3:
					{
						// This runs on every check with canFire true, so the list repeats until
						// the page stops passing.
						GameController.instance.hero.showAltFrame();
						this.runEvents(this.events);
						break;
					}
					// 玩家在该格子上按键时触发
					case 4:
					{
						if (GameController.instance.hero.actionPressed && GameController.instance.hero.tileX == this.zone.sprite.tileX && GameController.instance.hero.tileY == this.zone.sprite.tileY)
						{
							GameController.instance.hero.showAltFrame();
							this.runEvents(this.events);
						}
						break;
					}
				}
			}
			// The actor keeps updating even when canFire is false, and stops only after a Command
			// action marks this page finished.
			if (this.zone.sprite.imageName != null && !this.finished)
			{
				this.zone.sprite.update();
			}
		}
		return b;
	}
	
	/**
	 * Type 0 runs unconditionally, and type 3 only when its switch is set; a negative switch or
	 * any other type does nothing.
	 */
	public final void fire()
	{
		switch (this.type)
		{
			case 0:
			{
				this.runEvents(this.events);
				break;
			}
			case 3:
			{
				if (this.switchId < 0)
				{
					return;
				}
				if (GameController.instance.config.flagTable[this.switchId])
				{
					this.runEvents(this.events);
				}
				break;
			}
		}
	}
	
	/**
	 * Stops early on a Command, a battle whose execute() returns true, type 36 or type 40. The
	 * actor's facing is saved first and restored at the end, so an actor turned toward the hero
	 * turns back.
	 */
	public final void runEvents(final Vector actions)
	{
		if (actions == null)
		{
			return;
		}
		byte facing = -1;
		if (this.zone != null && this.zone.sprite != null)
		{
			facing = this.zone.sprite.facing;
		}
		Menu menu = null;
		GameCanvas.iconIndex[0] = 0;
		GameCanvas.iconIndex[1] = 0;
		int i = 0;
		events:
		while (i < actions.size())
		{
			final Action action = (Action)actions.elementAt(i);
			// While the static halt flag is set, the remaining actions are skipped but i still
			// advances.
			if (!MapEvent.eventsHalted)
			{
				switch (action.type)
				{
					case 0:
					{
						final Command command;
						// Any code other than 64 runs at once and ends the list; finished stops
						// check() from updating the actor.
						if ((command = (Command)action).code != 64)
						{
							((Command)action).run();
							this.finished = true;
							break events;
						}
						if (Menu.isDone("lu_1_zhengban"))
						{
							((Command)action).run();
							this.finished = true;
							break events;
						}
						// For code 64, when Menu.isDone fails, a mode 0 menu decides: result 1
						// runs the command, and any other result clears the hero's tile mark and
						// moves the hero to pixel (16, 80), tile (1, 6), returning before the
						// facing restore.
						menu = new Menu(TitleScreen.instance.graphics, GameController.instance.canvas);
						menu.setMode(0);
						menu.show();
						if (menu.result == 1)
						{
							((Command)action).run();
							this.finished = true;
							break events;
						}
						this.zone.sprite.level.tileMarks[GameController.instance.hero.tileY][GameController.instance.hero.tileX] = 0;
						GameController.instance.hero.setPosition(16, 80);
						GameController.instance.hero.tileX = 1;
						GameController.instance.hero.tileY = 6;
						return;
					}
					case 1:
					{
						// Only type 2 pages turn the actor toward the hero: hero facing 3 gives
						// faceDown, 6 faceRight, 9 faceLeft and 0 faceUp.
						if (this.zone != null && this.zone.sprite != null && this.type == 2)
						{
							switch (GameController.instance.hero.facing)
							{
								case 3:
								{
									this.zone.sprite.faceDown();
									break;
								}
								case 6:
								{
									this.zone.sprite.faceRight();
									break;
								}
								case 9:
								{
									this.zone.sprite.faceLeft();
									break;
								}
								case 0:
								{
									this.zone.sprite.faceUp();
									break;
								}
							}
						}
						((Initializer)action).playText();
						break;
					}
					case 2:
					{
						if (!GameData.soundOn)
						{
							break;
						}
						if (((BattleAction)action).execute(this))
						{
							break events;
						}
						break;
					}
					case 3:
					{
						((DialogAction)action).executeAction();
						break;
					}
					case 4:
					{
						((ScriptAction)action).playSound();
						break;
					}
					case 5:
					{
						((ScriptAction)action).playMusic();
						break;
					}
					case 6:
					{
						((ScriptAction)action).setSwitch();
						break;
					}
					case 7:
					{
						((ScriptAction)action).applyVariableOp();
						break;
					}
					case 8:
					{
						((ScriptAction)action).setTileFlags(this.zone);
						break;
					}
					case 9:
					{
						((MessageAction)action).run();
						if (this.zone != null && this.zone.sprite != null)
						{
							// Re-read after a message so that the final restore keeps the facing
							// the message left.
							facing = this.zone.sprite.facing;
						}
						break;
					}
					case 10:
					{
						ScriptAction.refreshScreen();
						break;
					}
					case 11:
					{
						((Fade)action).fade();
						break;
					}
					case 12:
					{
						((ScriptAction)action).playBackground();
						break;
					}
					case 13:
					{
						((AnimatedEffect)action).play();
						break;
					}
					case 14:
					{
						((ScriptAction)action).changeSpriteImage();
						break;
					}
					case 15:
					{
						((ScriptAction)action).updateItem();
						break;
					}
					case 16:
					{
						((ScriptAction)action).updateMoney();
						break;
					}
					case 17:
					{
						((ScriptAction)action).createSprite();
						break;
					}
					case 18:
					{
						((ScriptAction)action).animateSprite(this.zone.sprite);
						break;
					}
					case 19:
					{
						((ChoiceAction)action).run(this);
						break;
					}
					case 20:
					{
						((ScriptAction)action).setPaused();
						break;
					}
					case 21:
					{
						((ScriptAction)action).vibrateDevice();
						break;
					}
					case 22:
					{
						((ScriptAction)action).playIntro();
						break;
					}
					case 23:
					{
						((ScriptAction)action).shakeScreen();
						break;
					}
					case 24:
					{
						((ScriptAction)action).setWeather();
						break;
					}
					case 25:
					{
						((ScriptAction)action).fadeScreen();
						break;
					}
					case 26:
					{
						((ScriptAction)action).removeBackground();
						break;
					}
					case 27:
					{
						((ScriptAction)action).scrollImage();
						break;
					}
					case 28:
					{
						ScriptAction.clearLayers();
						break;
					}
					case 29:
					{
						ScriptAction.clearSprite();
						break;
					}
					case 30:
					{
						((ScriptAction)action).setSpriteTransform();
						break;
					}
					case 31:
					{
						ScriptAction.clearOverlay();
						break;
					}
					case 32:
					{
						ScriptAction.resetGame();
						break;
					}
					case 33:
					{
						ScriptAction.refreshRoles();
						break;
					}
					case 34:
					{
						((ScriptAction)action).applyRoleFlag();
						break;
					}
					case 35:
					{
						((ScriptAction)action).queryDialog();
						break;
					}
					case 36:
					{
						break events;
					}
					case 37:
					{
						((EventHandler)action).evaluate(this);
						break;
					}
					case 40:
					{
						((ScriptAction)action).showCenteredText();
						// This static flag makes every later runEvents call, on any event, skip
						// its actions; nothing in this class clears it.
						MapEvent.eventsHalted = true;
						break events;
					}
					case 41:
					{
						((ScriptAction)action).setShowHud();
						break;
					}
					case 42:
					{
						ScriptAction.resetMenus();
						break;
					}
					case 39:
					{
						((ScriptAction)action).setActive();
						break;
					}
					case 45:
					{
						((ScriptAction)action).runTask();
						break;
					}
					case 46:
					{
						((ScriptAction)action).showText();
						break;
					}
					case 47:
					{
						((Pause)action).pause();
						break;
					}
					case 44:
					{
						((ScriptAction)action).waitMs();
						break;
					}
				}
			}
			++i;
		}
		// 恢复精灵原来的方向
		if (this.zone != null && this.zone.sprite != null && facing != -1)
		{
			// The facing values 3, 6, 9 and 0 map to up, left, right and down here. That is the
			// reverse of the mapping used when the sprite turns toward the hero in case 1.
			switch (facing)
			{
				case 3:
				{
					this.zone.sprite.faceUp();
					break;
				}
				case 6:
				{
					this.zone.sprite.faceLeft();
					break;
				}
				case 9:
				{
					this.zone.sprite.faceRight();
					break;
				}
				case 0:
				{
					this.zone.sprite.faceDown();
					break;
				}
			}
		}
	}
}
