/**
 * Drives the player character as a state machine over map tiles. update runs once per frame: it
 * first starts the pending movement (0 right, 1 left, 2 up, 3 down, 10 none) once the previous
 * move's timer has run out, then advances the current state, the animation and the death checks.
 * State codes are 0 idle, 1 and 2 walking left and right, 3 jump, 4 fall, 5 dead, 6 to 8 on a
 * ladder, and 9 and 10 standing against a wall facing left or right. Movement is in 8-pixel steps,
 * with timer holding the pixels left. checkStuck respawns a dead player, and pushBlock acts on the
 * tile beside or under the player.
 */
public final class Player2 extends Sprite
{
	public byte lives = 3;
	/**
	 * Static, so one value for every player; reset copies it into hitHeight.
	 */
	public static short startSpeed = 5;
	/**
	 * Push progress counter, shared statically. pushBlock raises it from 0 to 1, update raises it
	 * by one a frame while it is 1 to 3, and checkStuck clears it once it reaches 4 while dominoes
	 * are moving. While it is non-zero it also keeps states 9 and 10 from turning into death.
	 */
	public static byte pushTicks = 0;
	/** Idle frame counter; plays the idle animation once it reaches 200. */
	public int idleTime = 0;
	/** Step counter for multi-step jump and fall sequences. */
	public byte frameCount;
	/** The movement direction being executed. 10 = none. */
	public byte pendingAction = 10;
	/** Queued movement direction, taken over once queueTimer reaches queueLimit. */
	public byte queuedAction = 10;
	/** Frames the current queued action has waited so far. */
	public static int queueTimer = 0;
	/** Frames a queued action waits before becoming pendingAction. */
	public static int queueLimit = 20;
	/** Fall steps after which landing kills the player. */
	public static byte maxFallSteps = 8;
	/** Fall step counter. */
	public static byte fallStepsDone = 0;
	/** Per-step drop multipliers while falling (state 4). */
	public static byte[] fallSteps =
	{
		1, 1, 2, 2, 2, (byte) 3
	};
	/** Per-step lift multipliers while jumping (state 3). */
	public static byte[] riseSteps =
	{
		1, 1, 1, 1, 1, (byte) 2
	};

	/** Frames left in the landing pose. */
	byte jumpRemaining = 0;
	/**
	 * Landing frames a jump or fall needs. setState copies it into jumpRemaining, and the fall
	 * state must count that down to zero (two frames on the ground) before it leaves state 4.
	 */
	byte jumpLength = 2;

	/**
	 * Draw anchor, recomputed in setPosition and on every update; in update it carries a random
	 * offset of 0 to 79 pixels on each axis.
	 */
	public int screenX;
	public int screenY;

	/**
	 * Uses one index for both the animation set and the image, starts at 0,0, and passes 8 speed
	 * steps, which init turns into speed 32.
	 */
	public Player2(byte image)
	{
	    super(image, image, 0, 0, (byte) -1, (short) -1, (byte) 0, (short) 100, (short) 0, (short) 0, (byte) 8);
	}

	/**
	 * Places the player at a new start point. The previous start point is copied into
	 * GameCanvas.viewX and viewY before it is overwritten. The player is reset to idle facing
	 * right, so screenX ends up equal to posX and screenY equal to posY minus the idle frame
	 * height.
	 */
	public final void setPosition(int x, int y)
	{
	    // Remember the previous start position
	    GameCanvas.viewX = startX;
	    GameCanvas.viewY = startY;
	    moveTo(x, y);
	    startX = x;
	    startY = y;
	    visible = true;

	    // Reset internal state
	    frameCount = 0;
	    setAnimation(this, (byte) 4, true, (byte) -1);
	    facing = 1;
	    lastFacing = 1;
	    setState((byte) 0);

	    // Offset for drawing
	    screenX = (lastFacing == -1) ? posX + width : posX;
	    screenY = posY - height;
	}

	
	/**
	 * Restores the per-life values without touching position or animation. state is assigned
	 * directly, so no idle animation is chosen here. queueTimer is static and is cleared for all
	 * players.
	 */
	public final void reset()
	{
		lives = 3;
		hitHeight = startSpeed;
		ammo = 10;
		state = 0;
		timer = 0;
		queueTimer = 0;
	}

	/**
	 * Picks two probe points from facing and state. Returns false if either point lies on a tile
	 * of kind 0, or if the player is within 40 pixels of the left or right map edge in the facing
	 * direction. Walking right (state 2), for example, probes 48 pixels right of posX, at half
	 * height and at 8 pixels above the feet. A jump (state 3) probes 80 pixels up, directly above
	 * and 40 pixels ahead. With facing 0 and any state other than 3, both probes stay at 0,0.
	 */
	public final boolean isLandable()

	{
		int originalX = posX;
		int originalY = posY;
		short originalWidth = width;
		short originalHeight = height;

		// pick two probe points next to the player depending on facing and state
		int tileX = 0, tileY = 0, tileX2 = 0, tileY2 = 0;
		switch (facing)
		{
		// facing left
		case - 1 :
			if (state == 3)
			{
				tileX = posX;
				tileY = posY - 80;
				tileX2 = posX - 40;
				tileY2 = posY - 80;
			}
			else if (state == 4)
			{
				tileX = posX + 8;
				tileY = posY - (height >> 1) - (height >> 2);
				tileX2 = tileX;
				tileY2 = posY - 20;
			}
			else
			{
				tileX = posX - 8;
				tileY = posY - (height >> 1);
				tileX2 = tileX;
				tileY2 = posY - 8;
			}

			break;
			// facing right
		case 1 :

			if (state == 3)
			{
				tileX = posX;
				tileY = posY - 80;
				tileX2 = posX + 40;
				tileY2 = posY - 80;
			}
			else if (state == 4)
			{
				tileX = posX + (width >> 1) + (width >> 2);
				tileY = posY - (height >> 1) - (height >> 2);
				tileX2 = tileX;
				tileY2 = posY - 20;
			}
			else
			{
				tileX = posX + 40 + 8;
				tileY = posY - (height >> 1);
				tileX2 = tileX;
				tileY2 = posY - 8;
			}

			break;
			// no horizontal facing
		case 0 :

			if (state == 3)
			{
				tileX = posX + 8;
				tileY = posY - height + 20;
				tileX2 = posX + (width >> 1) + (width >> 2);
				tileY2 = tileY;
			}

			break;
		}

		boolean canLand = true;
		int tile1 = GameMap.tiles[GameMap.cellAt(tileX, tileY)];
		int tile2 = GameMap.tiles[GameMap.cellAt(tileX2, tileY2)];

		if (GameMap.tileKind(tile1) == 0)
		{
			canLand = false;
		}
		else if (GameMap.tileKind(tile2) == 0)
		{
			canLand = false;
		}

		posX = originalX;
		posY = originalY;
		width = originalWidth;
		height = originalHeight;

		// special case hit walls of map, canLand = false
		if ((facing == -1 && (posX - 40 < 0)) || ((facing == 1 && (posX + 40 >= GameMap.pixelWidth))))
		{
			canLand = false;
		}

		return canLand;
	}

	/**
	 * Returns true only when the cell one step ahead (60 pixels right of posX, or 20 pixels left)
	 * holds an item greater than zero and no tile is held. Returns false at the map edge. For any
	 * direction other than 1 or -1, the item check uses cell 0,0. update uses a true result to
	 * step 40 pixels into the wall position, state 9 or 10.
	 */
	public final boolean canWalk(byte direction)
	{
		boolean hit = false;
		short x = 0;
		short y = 0;
		// stop at the edges of the map
		if (direction == 1)
		{
			if (posX + 60 > GameMap.pixelWidth)
				return false;

			x = GameMap.columnOf(GameMap.cellAt(posX + 60, posY));
			y = GameMap.rowOf(GameMap.cellAt(posX + 60, posY));
		}
		else if (direction == -1)
		{
			if (posX - 20 < 0)
				return false;

			x = GameMap.columnOf(GameMap.cellAt(posX - 20, posY));
			y = GameMap.rowOf(GameMap.cellAt(posX - 20, posY));

		}

		// a wall next to the player while no tile is held
		if (GameMap.itemAt(x, y) > 0 && GameCanvas.heldTileType == 0)
		{
			hit = true;
		}

		return hit;
	}

	/**
	 * Checks the tile 40 pixels above (-2) or below (2) posX,posY against the accepted tile kinds.
	 * From idle only kind 2 passes; from a ladder state, kinds 1 or 2 pass. When neither the
	 * direction nor the state matches a case, the probe is cell 0,0 with kinds 1 or 2 accepted.
	 */
	public final boolean canClimb(byte direction)

	{
		int x = 0;
		int y = 0;
		int originalX = posX;
		int originalY = posY;
		short originalWidth = width;
		short originalHeight = height;
		int val = 1;
		int val2 = 2;

		switch (direction)
		{

			case -2 :

				if (state == 0)
				{
					x = posX;
					y = posY - 40;
					val = 2;
					val2 = 2;
				}
				else if (state == 6 || state == 7)
				{
					x = posX;
					y = posY - 40;
					val = 2;
					val2 = 1;
				}

				break;

			case 2 :

				if (state == 0)
				{
					x = posX;
					y = posY + 40;
					val = 2;
					val2 = 2;
				}
				else if (state == 6 || state == 8)
				{
					x = posX;
					y = posY + 40;
					val = 2;
					val2 = 1;
				}

				break;
		}

		boolean hit = true;
		int tile = GameMap.tiles[GameMap.cellAt(x, y)];
		// the tile in that direction must be one of the accepted kinds
		if (GameMap.tileKind(tile) != val && GameMap.tileKind(tile) != val2)
		{
			hit = false;
		}

		posX = originalX;
		posY = originalY;
		width = originalWidth;
		height = originalHeight;

		return hit;
	}

	/**
	 * Probes three points on the feet row: 9 pixels inside each edge, and the middle. Returns
	 * false only when all three tiles are kind 2 or 3, and true as soon as one is any other kind.
	 * fall switches to falling on a false result, and the fall state treats true as one condition
	 * for landing.
	 */
	public final boolean isOnGround()

	{
		//check the block beneath either side and the middle of the player

		byte tile = GameMap.tiles[GameMap.cellAt(posX + width - 8 - 1, posY)];
		byte tile2 = GameMap.tiles[GameMap.cellAt(posX + 8 + 1, posY)];
		byte tile3 = GameMap.tiles[GameMap.cellAt(posX + (width >> 1), posY)];
		boolean fall = true;
		if (GameMap.tileKind(tile) != 3 && GameMap.tileKind(tile) != 2)
		{
			fall = true;
		}
		else if (GameMap.tileKind(tile2) != 3 && GameMap.tileKind(tile2) != 2)
		{
			fall = true;
		}
		else if (GameMap.tileKind(tile3) != 3 && GameMap.tileKind(tile3) != 2)
		{
			fall = true;
		}
		else
			fall = false;

		return fall;
	}

	/**
	 * True when the tile under the middle of the feet is kind 2; the ladder state drops back to
	 * idle otherwise.
	 */
	public final boolean isOnLadder()
	{
		//check the block beneath the middle of the player
		byte tile = GameMap.tiles[GameMap.cellAt(posX + (width >> 1), posY)];
		if (GameMap.tileKind(tile) == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts state 4 when isOnGround returns false. lastFacing is saved before facing is zeroed,
	 * so the fall keeps the old direction for its poses while it drops straight down. setState(4)
	 * chooses animation 10 or 11, and the calls after it replace that with 2 or 3 when facing is
	 * right or left.
	 */
	public final void fall()

	{
		//if nothing holds the player up, switch to falling
		if (!isOnGround())
		{
			lastFacing = facing;
			frameCount = 0;
			setState((byte) 4);
			timer = 0;
			if (facing == 1)
				setAnimation(this, (byte) 2, false, (byte) -1);
			else if (facing == -1)
				setAnimation(this, (byte) 3, false, (byte) -1);
			facing = 0;
		}
	}

	/**
	 * Applies the entry settings of a state: animation, pose, frameCount and jumpRemaining, always
	 * clearing finished first. Codes 1 and 2 have no case, so update enters walking by assigning
	 * state directly. The jump case sets no animation because the jump state picks one each frame.
	 */
	public final void setState(byte inputState)
	{
		finished = false;
		switch (inputState)
		{
			case 0 :
				//idle & reset
				state = 0;
				facing = lastFacing;
				frameCount = 0;
				jumpRemaining = 0;
				if (lastFacing == 1)
					setAnimation(this, (byte) 4, true, (byte) -1);
				else
					setAnimation(this, (byte) 5, true, (byte) -1);
				pose = 0;
				break;
			case 3 :
				//jump
				frameCount = (byte) (riseSteps.length + 1);
				jumpRemaining = jumpLength;
				state = 3;
				pose = 0;
				break;
			case 4 :
				//fall
				fallStepsDone = 0;
				state = 4;
				jumpRemaining = jumpLength;
				pose = 0;
				if (lastFacing == 1)
					setAnimation(this, (byte) 10, true, (byte) -1);
				else
					setAnimation(this, (byte) 11, true, (byte) -1);
				// The fall starts at index 1 of fallSteps, so the first drop is 8 pixels.
				frameCount = 1;
				break;
			case 5 :
				//death anim
				setAnimation(this, (byte) 16, true, (byte) 1);
				pose = 0;

				state = 5;
				break;
			case 6 :
				//ladder stand still anim
				state = 6;
				facing = lastFacing;
				frameCount = 0;
				jumpRemaining = 0;
				if (lastFacing == 1)
					setAnimation(this, (byte) 12, true, (byte) -1);
				else
					setAnimation(this, (byte) 12, true, (byte) -1);
				pose = 6;
				break;
			case 7 :
				// ladder up anim
				state = 7;
				facing = lastFacing;
				frameCount = 0;
				jumpRemaining = 0;
				if (lastFacing == 1)
					setAnimation(this, (byte) 13, true, (byte) -1);
				else
					setAnimation(this, (byte) 13, true, (byte) -1);
				pose = 6;
				break;
			case 8 :
				//ladder down anim
				state = 8;
				facing = lastFacing;
				frameCount = 0;
				jumpRemaining = 0;
				if (lastFacing == 1)
					setAnimation(this, (byte) 13, true, (byte) -1);
				else
					setAnimation(this, (byte) 13, true, (byte) -1);
				pose = 6;
				break;
			case 9 :
				//facing left, next to a wall
				state = 9;
				facing = lastFacing = -1;
				frameCount = 0;
				jumpRemaining = 0;
				setAnimation(this, (byte) 15, true, (byte) -1);
				pose = 0;
				break;
			case 10 :
				//facing right, next to a wall
				state = 10;
				facing = lastFacing = 1;
				frameCount = 0;
				jumpRemaining = 0;
				setAnimation(this, (byte) 14, true, (byte) -1);
				pose = 0;
				break;
		}
	}

	/**
	 * Runs one frame of movement. Pending actions are only taken when timer is zero, so a walk or
	 * climb always finishes its 40 pixels first. The state logic sits inside a catch that drops
	 * any exception, after which the cursor cell and the queue timer are still updated.
	 */
	public final void update()
	{
		try
		{
			//start the pending action once the current movement has finished;
			//otherwise let a timed-out queued action take over
			if (pendingAction != 10 && state != 5 && timer == 0)
			{
				switch (pendingAction)
				{

					case 0 :

						// A right move made while walking left or idling facing left only turns
						// the player round and queues the move. Otherwise, idle or walking right
						// starts another 40-pixel step. A player at the left wall (state 9) steps
						// 40 pixels right into state 10 if canWalk allows.
						if (state != 1 && !(state == 0 && lastFacing == -1))
						{
							if (state == 0 || state == 2)
							{
								if (state == 0)
									setAnimation(this, (byte) 0, true, (byte) -1);
								facing = 1;
								lastFacing = facing;
								state = 2;
								// If the target is not landable, the player tries a jump instead
								// (state 3, with its own probes). If that is not landable either,
								// the move falls back to idle. timer 40 gives five 8-pixel steps.
								boolean canLand = isLandable();
								if (canLand)
								{
									timer = 40;
								}
								else
								{
									try
									{
										setState((byte) 3);
										canLand = isLandable();
										if (canLand)
										{
											timer = 40;
										}
										else
										{
											setState((byte) 0);
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										setState((byte) 0);
									}
								}
								// Checks support at the start position at once; if this switches
								// to state 4, the walk or jump is replaced before it runs.
								fall();
							}
							else if (state == 9 && canWalk((byte) 1))
							{
								posX += 40;
								setState((byte) 10);
							}
						}
						else
						{
							facing = 1;
							lastFacing = facing;
							setState((byte) 0);

							fall();
							//turning around only: queue the action for later
							queuedAction = pendingAction;
							queueTimer = 1;
							pendingAction = 10;
						}
						break;
					case 1 :

						// Mirror of the right move. Walking right or idling facing right only
						// turns the player round; a player at the right wall (state 10) steps 40
						// pixels left into state 9.
						if (state != 2 && !(state == 0 && lastFacing == 1))
						{
							if (state == 0 || state == 1)
							{
								if (state == 0)
									setAnimation(this, (byte) 1, true, (byte) -1);
								facing = -1;
								lastFacing = facing;
								state = 1;

								boolean canLand = isLandable();
								if (canLand)
								{
									timer = 40;
								}
								else
								{
									try
									{
										setState((byte) 3);
										canLand = isLandable();
										if (canLand)
										{
											timer = 40;
										}
										else
										{
											setState((byte) 0);
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										setState((byte) 0);
									}
								}
								fall();
							}
							else if (state == 10 && canWalk((byte) -1))
							{
								posX -= 40;
								setState((byte) 9);
							}
						}
						else
						{
							facing = -1;
							lastFacing = facing;
							setState((byte) 0);

							fall();
							//turning around only: queue the action for later
							queuedAction = pendingAction;
							queueTimer = 1;
							pendingAction = 10;
						}
						break;
					case 2 :
						// Up from idle prefers a ladder. Failing that, if the cell ahead holds an
						// item, the player steps 40 pixels toward it into the matching wall state.
						if (state == 0)
						{
							if (canClimb((byte) -2))
							{
								lastFacing = facing;
								setAnimation(this, (byte) 3, false, (byte) -1);
								setState((byte) 7);

								timer = 40;
							}
							else if (canWalk(facing))
							{
								if (facing == 1)
								{
									posX += 40;
									setState((byte) 10);
								}
								else
								{
									posX -= 40;
									setState((byte) 9);
								}
							}
						}
						else if ((state == 6 || state == 7) && canClimb((byte) -2))
						{
							lastFacing = facing;
							setAnimation(this, (byte) 3, false, (byte) -1);
							setState((byte) 7);
							timer = 40;
						}
						break;
					// Down from idle or from a ladder climbs down. From a wall state it steps 40
					// pixels back off the wall and clears pendingAction, so the step is not
					// repeated.
					case 3 :
						if (state == 0)
						{
							if (canClimb((byte) 2))
							{
								lastFacing = facing;
								setAnimation(this, (byte) 3, false, (byte) -1);

								setState((byte) 8);

								timer = 40;
							}
						}
						else if (state == 6 || state == 8)
						{
							if (canClimb((byte) 2))
							{
								lastFacing = facing;
								setAnimation(this, (byte) 3, false, (byte) -1);
								setState((byte) 8);
								timer = 40;
							}
						}
						else if (state == 10)
						{

							posX -= 40;
							setState((byte) 0);
							pendingAction = 10;
						}
						else if (state == 9)
						{

							posX += 40;
							setState((byte) 0);
							pendingAction = 10;
						}

						break;
				}
			}
			else if (queueTimer >= queueLimit)
			{
				pendingAction = queuedAction;
				queuedAction = 10;
				queueTimer = 0;

			}

			switch (state)
			{

				case 0 :

					//idle check 200 frames
					if (GameCanvas.heldTileType == 0)
					{
						// idleTime stops at 201, so the idle animation is set once, on the frame
						// the count reaches 200, and is not restarted every frame.
						if (idleTime == 200)
						{
							if (lastFacing == 1)
							{
								setAnimation(this, (byte) 31, true, (byte) -1);
							}
							else
								setAnimation(this, (byte) 32, true, (byte) -1);

							idleTime++;
						}
						else if (idleTime < 200)
						{
							idleTime++;
						}
					}

					// Moving to the same position makes prevX and prevY equal to the current
					// position.
					moveTo(posX, posY);
					fall();

					break;
				case 1 :
					//walk left
					if (timer > 0)
					{
						// Five frames of 8 pixels use up timer 40; then the player goes idle and
						// is checked for support.
						moveTo(posX - 8, posY);
						timer -= 8;
					}
					else
					{
						setState((byte) 0);
						fall();
					}
					break;
				case 2 :
					//walk right
					if (timer > 0)
					{
						moveTo(posX + 8, posY);
						timer -= 8;
					}
					else
					{
						setState((byte) 0);
						fall();
					}
					break;
				case 3 :
					//jump
					if (timer > 0)
					{
						// frameCount counts down from 7. Frames 7 and 6 hold the jump pose in
						// place; then frames 5 to 1 rise by riseSteps times 8 while moving 8
						// pixels sideways. Traced with timer 40, the rises are 16, 8, 8, 8 and 8,
						// for 48 pixels up and 40 across. timer is then 0, and the next frame goes
						// idle.
						if (frameCount >= riseSteps.length)
						{
							if (lastFacing == 1)
								setAnimation(this, (byte) 6, true, (byte) -1);
							else
							setAnimation(this, (byte) 7, true, (byte) -1);
							moveTo(posX, posY);
						}
						else
						{
							if (lastFacing == 1)
								setAnimation(this, (byte) 2, false, (byte) -1);
							else
							setAnimation(this, (byte) 3, false, (byte) -1);

							if (facing == 0)
								moveTo(posX, posY - (riseSteps[frameCount] * 8));
							else if (facing == 1)
								moveTo(posX + 8, posY - (riseSteps[frameCount] * 8));
							else if (facing == -1)
								moveTo(posX - 8, posY - (riseSteps[frameCount] * 8));

							timer -= 8;
						}
						frameCount--;
					}
					else
					{
						timer = 0;
						setState((byte) 0);
						fall();

					}
					break;
				case 4 :
					//fall
					byte numFrames = frameCount < fallSteps.length ? fallSteps[frameCount] : (byte) 5;
					short tile = GameMap.cellAt(posX + (width >> 1), posY);
					// Landing needs isOnGround to be true and posY to lie exactly on the top edge
					// of its cell, as given by cellY.
					if (isOnGround() && Math.abs(GameMap.cellY(tile) - posY) == 0)
					{
						// Landed
						if (lastFacing == 1)
							setAnimation(this, (byte) 8, true, (byte) -1);
						else
						setAnimation(this, (byte) 9, true, (byte) -1);
						moveTo(posX, posY);
						// jumpRemaining starts at jumpLength, so the landing pose shows for two
						// frames. When it ends, a fall of maxFallSteps (8) frames or more kills
						// the player instead of returning to idle. Returning here skips everything
						// after the state switch, including the cursor and queue timer updates.
						jumpRemaining--;
						if (jumpRemaining <= 0)
						{
							if (fallStepsDone >= maxFallSteps)
							{
								setState((byte) 5);
								return;
							}
							setState((byte) 0);
							return;
						}
						// Still in the landing pose: fallStepsDone is not counted on these frames.
						break;
					}
					else
					{
						if (facing == 0)
							moveTo(posX, posY + (8 * numFrames));
						else if (facing == 1)
							moveTo(posX + 8, posY + (8 * numFrames));
						else if (facing == -1)
							moveTo(posX - 8, posY + (8 * numFrames));
					}
					if (frameCount <= fallSteps.length + 1)
						frameCount++;
					fallStepsDone++;
					break;
				case 6 :
					//on the ladder
					moveTo(posX, posY);
					// Leaving the ladder drops the player to idle and cancels the pending action
					// so it does not repeat off the ladder.
					if (!isOnLadder())
					{
						setState((byte) 0);
						fall();
						pendingAction = 10;
					}
					break;
				case 7 :
					//climb up
					if (timer > 0)
					{
						// Climbs 40 pixels in 8-pixel steps, then rests in ladder state 6.
						moveTo(posX, posY - 8);
						timer -= 8;
					}
					else
						setState((byte) 6);
					break;
				case 8 :
					//climb down
					if (timer > 0)
					{
						moveTo(posX, posY + 8);
						timer -= 8;
					}
					else
						setState((byte) 6);

					break;
				case 9 :
					// Points the cursor at the cell 20 pixels right of posX. The player survives
					// here only while that cell holds an item, a push is under way, or dominoes
					// are not moving; otherwise the wall state turns into death.
					GameCanvas.cursorX = GameMap.columnOf(GameMap.cellAt(posX + 20, posY));
					GameCanvas.cursorY = GameMap.rowOf(GameMap.cellAt(posX + 20, posY));
					if (GameMap.itemAt(GameCanvas.cursorX, GameCanvas.cursorY) > 0 || pushTicks != 0 || !GameCanvas.dominoesInMotion)
					{
						moveTo(posX, posY);
						fall();
					}
					else
						setState((byte) 5);
					break;
				case 10 :
					GameCanvas.cursorX = GameMap.columnOf(GameMap.cellAt(posX + 20, posY));
					GameCanvas.cursorY = GameMap.rowOf(GameMap.cellAt(posX + 20, posY));
					if (GameMap.itemAt(GameCanvas.cursorX, GameCanvas.cursorY) > 0 || pushTicks != 0 || !GameCanvas.dominoesInMotion)
					{
						moveTo(posX, posY);
						fall();
					}
					else
						setState((byte) 5);
					break;
			}

			finished = true;
			// The result of advanceFrame overwrites finished.
			finished = advanceFrame(this);
			//falling off the bottom of the map
			if (state != 5 && posY >= GameMap.pixelHeight - 20)
			{
				setState((byte) 5);
			}

			// When pendingChange is set, it forces death once and is then cleared.
			if (pendingChange)
			{
				setState((byte) 5);
				pendingChange = false;
			}

			// Math.abs of nextInt() % 80 gives 0 to 79, so the anchor lands up to 79 pixels past
			// the chosen edge and above the sprite top. For example, posX 120, width 40, facing
			// left and a roll of 15 give screenX 175.
			screenX = (lastFacing == -1) ? posX + width + Math.abs((Assets.random.nextInt() % 80)) : posX + Math.abs((Assets.random.nextInt() % 80));
			screenY = posY - height - Math.abs((Assets.random.nextInt() % 80));
			// Counts a push through 1, 2 and 3 up to 4, where checkStuck picks it up; 0 means no
			// push and is left alone.
			if (pushTicks > 0 && pushTicks < 4)
			{
				pushTicks++;
			}

		}
		catch (Exception e)
		{
		}
		// Also runs after an exception in the frame, keeping the cursor on the cell 20 pixels
		// right of posX.
		GameCanvas.cursorX = GameMap.columnOf(GameMap.cellAt(posX + 20, posY));
		GameCanvas.cursorY = GameMap.rowOf(GameMap.cellAt(posX + 20, posY));
		// queueTimer only counts once a queue has been started; 0 means no queued move.
		if (queueTimer > 0)
		{
			queueTimer++;
		}
	}

	/**
	 * Respawns a dead player. Also ends a push once pushTicks has reached 4 while dominoes are
	 * moving, returning the player to idle.
	 */
	public final void checkStuck()
	{
		if (state == 5)
		{
			respawn();
		}

		if (pushTicks >= 4 && GameCanvas.dominoesInMotion)
		{
			pushTicks = 0;
			setState((byte) 0);
		}
	}

	/**
	 * Returns to the last start point through setPosition, which also copies that point into the
	 * view fields. Then cancels any pending move and puts the canvas in its try-again state,
	 * playing sound 1.
	 */
	public final void respawn()
	{
		setState((byte) 0);
		setPosition(startX, startY);
		pendingAction = 10;
		GameCanvas.state = GameCanvas.stateTryAgain;
		Assets.stopSound();
		Assets.playSound(1);
	}

	/**
	 * In a wall state, asks the canvas to spawn an entity at the cursor cell, with direction -1 at
	 * the left wall and 1 at the right, only while hasSpawned is false, and starts the push count.
	 * Elsewhere, calls GameCanvas.pickUpTile when nothing is held, or drops the held tile when
	 * isOnGround is true and isOnLadder is false.
	 */
	public final void pushBlock()
	{
		if (state == 9)
		{
			if (!GameCanvas.hasSpawned)
			{
				GameCanvas.spawnEntity(GameCanvas.cursorX, GameCanvas.cursorY, -1);
				pushTicks++;
			}
			return;
		}
		else if (state == 10)
		{
			if (!GameCanvas.hasSpawned)
			{
				GameCanvas.spawnEntity(GameCanvas.cursorX, GameCanvas.cursorY, 1);
				pushTicks++;
			}
			return;
		}
		else
		{
			if (GameCanvas.heldTileType == 0)
			{
				GameCanvas.pickUpTile();
			}
			else if (isOnGround())
			{
				if (!isOnLadder())
					GameCanvas.dropTile();
				return;
			}
		}
	}
}
