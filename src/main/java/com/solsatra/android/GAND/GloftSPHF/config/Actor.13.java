/*
 * Holds one game entity's state and drives its state changes, sprite sequences, movement,
 * line-of-sight checks and contacts with other actors. Positions carry 8 fractional bits: shifting
 * them right by 8 gives pixels, and tiles are 16 pixels wide. takeDamage feeds changeState, which
 * runs the effects of entering a state before it records the new state. moveStep, moveDirect and
 * stepPath all move the actor, and moveStep and stepPath both keep their memory in the bonus
 * field. Static fields such as cachedRect, frameData, pendingDamage and the message timer are
 * shared by every actor.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.Graphics;

class Actor
{
	public static final int ACTOR_ENEMY_UNIT   = 1;
	public static final int ACTOR_SCENERY_H    = 2;
	public static final int ACTOR_BEACON       = 12;
	public static final int ACTOR_PLAYER       = 22;

	private static final int APPROACH_SPEED = 768;

	/**
	 * Filled by renderShadow with the last shadow rectangle drawn; it is shared by all actors.
	 */
	private static int[] cachedRect = new int[4];
	/**
	 * Shared buffer that buildFrame returns, so each call overwrites the array handed out by the
	 * previous call.
	 */
	private static int[] frameData ;

	int state; // actual state
	int prevState; // cached state
	int kind;
	int posX; // position x of the object
	int posY; // position y of the object
	int velX; // Velocity x
	int velY; // Velocity y
	int screenX;
	int screenY;
	int flags;         // bit flags
	int[] params;
	int[] bounds2;
	int[] altBounds;
	int[] boundsJ;
	int cooldown3;
	int animFrame;
	/**
	 * Holds the last instant value passed to sendState or sendStateChange; -1 means none has been
	 * sent yet.
	 */
	private int lastAction = -1;
	/**
	 * Shared by moveStep, where cost records the direction of an ongoing sidestep, and stepPath,
	 * where it is the current waypoint; each one can reset or replace what the other stored.
	 */
	public SearchNode bonus;
	SpriteEngine sprite;
	Actor target;

	Actor target2;
	public static int pendingDamage;
	private static boolean dirty;
	private static int messageTimer;
	private static int messageValue;
	private static Actor[] units;
	private static int unitCount;
	static Actor master;

	/**
	 * Runs the effects of entering newState while state still holds the old value, then moves the
	 * old value into prevState. In states 2 and 4, params[3] selects which animation variant is
	 * shown.
	 */
	public final void changeState(int newState)
	{
		switch(newState)
		{
			case 1 :
			{
				resetMotion();
				target2 = null;
				break;
			}
			case 2 :
			{
				switch(params[3])
				{					
					case 0 :
					{
						moveToward(0);
						break;
					}
					case 1 :
					{
						moveToward(11);
						break;
					}
					case 2 :
					{
						sendState(22, -1);
						break;
					}
					case 3 :
					{
						sendState(25, -1);
						break;
					}
				}
				// Copies params[5] into params[4] each time state 2 is entered.
				params[4] = params[5];
				break;
			}
			case 3 :
			{
				resetMotion();
				params[6] = params[7];
				break;
			}
			case 4 : // DEAD
			{
				// Entering state 4 spawns an effect of type 31 at the actor, shakes the screen,
				// plays sound 17 and then picks the death animation for the variant.
				Game.spawn(posX, posY, 31, 3);
				Game.shake(4, 4, 4);
				Game.playSound(17);
				switch(params[3])
				{					
					case 0 :
					{
						sendState(10, 1);
						break;
					}
					case 1:
					{
						sendState(21, 1);
						break;
					}
					case 2:
					{
						sendState(24, 1);
						break;
					}
					case 3 :
					{
						sendState(27, 1);
						break;
					}
				}
				break;
			}
		}
		prevState = state;
		state = newState;
	}


	/**
	 * params[0] works as hit points. For example, with 5 left and 5 damage the value reaches 0 and
	 * the actor enters state 4. Otherwise the actor turns on the player only if it can react, is
	 * not already in state 2 or 3, and the cause was 0 or 3.
	 */
	public final void takeDamage(int damage, int causeIndex)
	{
		params[0] -= damage;
		if(params[0] <=0)
		{
			changeState(4);
		}
		else if(canReact() && state != 2 && state != 3 && (causeIndex == 0 || causeIndex == 3))
		{
			target2 = Game.player;
			changeState(2);
		}
	}

	/**
	 * Moves one step of length minDist toward the destination and reports success once it is
	 * within speed of it. When the direct step is blocked, it tries moves along a single axis and
	 * mirrored diagonals. Failing that, it searches up to 20 steps to each side for a lane where
	 * the blocked axis is free. The chosen side is kept in bonus.cost: 0 means +Y, 1 means -Y, 2
	 * means +X and 3 means -X. Later calls keep sidestepping until the blocked axis frees up.
	 */
	private boolean moveStep(int destX, int destY, int minDist, int speed)
	{
		if(posX == destX && posY == destY)
			return true;

		boolean moved;
		int dx = destX - posX;
		int dy = destY - posY;
		int	angle = GLLib.atan2(dx, dy);
		int cosA = GLLib.cos(angle);
		int sinA = GLLib.sin(angle);
		// The trig results are scaled so that shifting right by 8 gives a vector of length about
		// minDist.
		velX = (cosA * minDist) >> 8;
		velY = (sinA * minDist) >> 8;

		// standing on a kind-104 actor in mode 11: follow its vertical movement
		if(target != null)
		{
			if(target.kind == 104 && target.params[2] == 11)
			{

				velY += GLLib.toFixed(target.params[7]);
				if(kind == ACTOR_ENEMY_UNIT)
				{
					// A mounted enemy unit with params[7] equal to 0, 1 or 7 may not be pulled
					// downward by the platform.
					if(isMounted() && (params[7]==0 || params[7]==1 || params[7]==7))
					{
						if(velY>0)
							velY = 0;
					}
				}
			}
		}
		// Arrival is tested against speed rather than against minDist, so the actor stops short of
		// the exact point.
		int distance = Game.distance(dx, dy);
		if(distance<=speed){
			velX = 0;
			velY = 0;
			return true;
		}
		
		if (canStandAt(posX + velX, posY + velY))
		{
			posX += velX;
			posY += velY;
			bonus = null;
			moved = true;
		}
		else if(velY != 0 && minDist <= GLLib.abs(posY - destY) && (bonus == null ||(bonus.cost != 0 && bonus.cost != 1)))
		{
			if(velX != 0 && minDist <= GLLib.abs(posX - destX) && (bonus == null ||(bonus.cost != 2 && bonus.cost != 3)))
			{
				if (canStandAt(posX + velX * minDist / GLLib.abs(velX), posY))
				{
					posX += velX * minDist / GLLib.abs(velX);
					moved = true;
				}
				else if(canStandAt(posX, posY + velY * minDist / GLLib.abs(velY)))
				{
					posY += velY * minDist / GLLib.abs(velY);
					moved = true;
				}
				
				else if (canStandAt(posX + velX, posY - velY))
				{
					posX += velX;
					posY -= velY;
					moved = true;
				}
				else if(canStandAt(posX - velX, posY + velY))
				{
					posX -= velX;
					posY += velY;
					moved = true;
				}
				else
					moved = false;
			}	
			else
			{
				if(canStandAt(posX, posY + velY * minDist / GLLib.abs(velY)) )
				{
					posY += velY * minDist / GLLib.abs(velY);
					bonus =null;
					return true;
				}
				if (bonus == null) 
				{
					int nn;
					int cc;
					int dd = posX;
					int cc2 = 0;
					int j;
					// search to the left for a column where the vertical step is free
					while (true) 
					{
						cc2++;
						dd -= minDist;
						if (!canStandAt(dd, posY))
						{		
							j = 1;
							nn = 1;
							cc = 0;
							break;
						}
						if (canStandAt(dd, posY + velY * minDist / GLLib.abs(velY)))
						{														
							j = -1;
							nn = 0;
							cc = 1;
							break;
						}
						if (cc2 >= 20)					 
						{
							nn = 1;
							j = 1;
							cc = 0;
							break;
						}
					}
					dd = posX;
					int cc3 = 0;
					// then search to the right
					while (nn == 1)
					{
						cc3++;												
						dd += minDist;
						if (!canStandAt(dd, posY))
						{
							nn = 0;
							break;
						}
						if (canStandAt(dd, posY + velY * minDist / GLLib.abs(velY)))
						{
							j = 1;
							nn = 1;
							break;
						}
						if (cc3 >= 20)
						{
							nn = 0;
							break;
						}
					}
					// Fails only when the left scan found no lane and the right scan ended on a
					// wall or after 20 steps.
					if (cc == 0 && nn == 0)
						moved = false;
					else
					{
						bonus = new SearchNode();
						if (j == 1)
						{
							bonus.cost = 2;
						}
						else if (j == -1)
						{
							bonus.cost = 3;
						}
						posX += j * minDist;
						moved = true;
					}
				}
				else if(bonus.cost == 2)
				{
					posX += minDist;
					moved = true;
				}
				else if(bonus.cost == 3)
				{
					posX -=minDist;
					moved = true;
				}
				else
				{
					bonus = null;
					return true;
				}
			}
		}
		else
		{
			if (canStandAt(posX + velX * minDist / GLLib.abs(velX), posY))
			{
				posX += velX * minDist / GLLib.abs(velX);
				bonus =null;
				return true;
			}
			if (bonus == null) 
			{
				int ii;
				int cc = posY;
				int ll = 1;
				int ff=0;
				int i;
				// search upwards for a row where the horizontal step is free
				while (true) 
				{
					ff++;
					cc -= minDist;
					if (!canStandAt(posX, cc))
					{		
						i = 1;
						ll = 1;
						ii = 0;
						break;
					}
					if (canStandAt(posX + velX * minDist / GLLib.abs(velX), cc))
					{														
						i = -1;
						ll = 0;
						ii = 1;
						break;
					}
					if (ff >= 20)					 
					{
						ll = 1;
						i = 1;
						ii = 0;
						break;
					}
				}
				cc = posY;
				int ff2 = 0;
				// then search downwards
				while (ll == 1)
				{
					ff2++;												
					cc += minDist;
					if (!canStandAt(posX, cc))
					{
						ll = 0;
						break;
					}
					if (canStandAt(posX + velX * minDist / GLLib.abs(velX), cc))
					{
						i = 1;
						ll = 1;
						break;
					}
					if (ff2 >= 20)
					{
						ll = 0;
						break;
					}
				}
				if (ii == 0 && ll == 0)
					moved = false;
				else
				{
					bonus = new SearchNode();
					if (i == 1)
					{
						bonus.cost = 0;
					}
					else if (i == -1)
					{
						bonus.cost = 1;
					}
					posY += i * minDist;
					moved = true;
				}
			}
			else if(bonus.cost == 0)
			{
				posY += minDist;
				moved = true;
			}
			else if(bonus.cost == 1)
			{
				posY -= minDist;
				moved = true;
			}
			else
			{
				bonus = null;
				return true;
			}
		}
		// The velocities are only scratch values for this call, so they are cleared whichever way
		// the step ended.
		velX = 0;
		velY = 0;
		return moved;
	}

	/**
	 * 0x1C00 equals 28 << 8, so the actor counts as arrived once it is within 28 pixels.
	 */
	private boolean moveCollide(int x, int y, int distance)
	{
		return moveStep(x, y, distance, 0x1C00);
	}

	/**
	 * Acts as a state machine along isPathBlocked's tile walk: -1 means blocked, and any other
	 * value is the mode for the next tile. Tile 2 always blocks, and mode 4 is blocked only by it.
	 * Mode 1 switches to mode 0 on tile 12, and mode 0 then passes only tile 12. For example, with
	 * mode 1 the tiles 5, 12, 12, 5 give 1, 0, 0 and then -1.
	 */
	private static int filterTile(int tileX, int tileY, int layer)
	{
		if(Game.tileAt(tileX, tileY) == 2)
			return -1;
		else if(layer == 0 && Game.tileAt(tileX, tileY) != 12)
			return -1;
		else if(layer == 1 && Game.tileAt(tileX, tileY) == 12)
			return 0;
		else if(layer == 2 && Game.tileAt(tileX, tileY) == 12)
			return -1;
		else
			return layer;
	}

	/**
	 * Moves straight toward the point and ignores collisions. It snaps onto the point once the
	 * remaining distance on the dominant axis fits within one step.
	 */
	private boolean moveDirect(int destX, int destY, int minDist)
	{
		if(posX == destX && posY == destY)
			return true;

		int angle = GLLib.atan2(destX - posX, destY - posY);
		int cosA = GLLib.cos(angle);
		int sinA = GLLib.sin(angle);
		velX = (cosA * minDist) >> 8;
		velY = (sinA * minDist) >> 8;

		if((GLLib.abs(velX) > GLLib.abs(velY) && GLLib.abs(posX - destX) <= GLLib.abs(velX)) ||
			(GLLib.abs(velX) <= GLLib.abs(velY) && GLLib.abs(posY - destY) <= GLLib.abs(velY)))
		{
			posX = destX;
			posY = destY;
			velX = 0;
			velY = 0;
			return true;
		}

		posX += velX;
		posY += velY;
		velX = 0;
		velY = 0;
		return false;
	}

	/**
	 * Type 0 reports tile 2 as blocking, and also tile 12 for scenery actors without flag 512.
	 * Type 1 also blocks on tiles 3, 14 and 17 while animFrame is below 7680. When type 1 blocks,
	 * the actor is moved to a random point on that tile.
	 */
	private boolean checkTile(int type, int tileX, int tileY)
	{
		switch(type)
		{

			case 0 :
			{

				boolean blocked = (Game.tileAt(tileX, tileY) == 2);

				if(kind == ACTOR_SCENERY_H && !hasFlag(512))
					blocked |= (Game.tileAt(tileX, tileY) == 12);
				if(blocked)
				{
					return true;
				}
			}
			break;

			case 1 :
			{
				boolean blocked = Game.tileAt(tileX, tileY) == 2;

				if (!blocked)
				{
					int cellValue = Game.tileAt(tileX, tileY);
					blocked = (cellValue == 3 || cellValue == 17 || cellValue == 14) && animFrame < 30 * 256;
				}

				if (blocked && params[0] != 7)
				{
					params[15] = Game.tileAt(tileX, tileY);
					// Assigns state directly, so changeState's entry effects and the prevState
					// update do not run.
					state = 2;
					// random point in the tile row
					if(params[3]==0)
					{
						posY = ((tileY << 4) + GLLib.randomRange(0, 16)) << 8;
						posY += params[14];
					}
					// random point in the tile column
					else if(params[4]==0)
					{
						posX = ((tileX << 4) + GLLib.randomRange(0, 16)) << 8;
					}
					// random point along the stored line
					else if(params[3]!=0 && params[4]!=0)
					{

						int i = (tileX << 4) + GLLib.randomRange(0, 16);
						int i2 = (i - (params[5] >> 8)) * params[4]/ params[3];
						posX = i << 8;
						posY = params[6] + (i2 << 8) ;
					}
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Draws a shadow frame from sprite bank 13 under the actor, mirrored the same way as its
	 * sprite, and records the drawn rectangle. Actor kind 4 gets a shadow only when the object
	 * type indexed by params[0] is 0 or 17.
	 */
	private void renderShadow(Graphics g)
	{
		if (!isSelectable() || Game.sprites[13] == null || sprite == null)
			return;
		int frameIndex = -1;

		switch(kind)
		{
			case 0 :
			case 1 :
			case 14 :
			case 12 :
			{
				frameIndex = 0;
				break;
			}
			case 41 :
			{
				frameIndex = 2;
				break;
			}
			case 22:
			{
				frameIndex = 0;
				break;
			}
			case 4:
			{
				int t = Game.objectTypes[params[0]];
				if (t == 17 || t == 0)
					frameIndex = 0;
				break;
			}
		}

		if (frameIndex >= 0)
		{
			Game.sprites[13].drawItemAt(g, frameIndex, 0, screenX, screenY, sprite.flags);
			fillFrameRect(Game.sprites[13], cachedRect, frameIndex, 0, posX, posY, sprite.flags);
			dirty = true;
		}
	}

	/**
	 * Counts the entries among the first unitCount units that are non-null, not disabled and able
	 * to act.
	 */
	private static int countActive2()
	{
		int count = 0;
		for (int i = 0; i < unitCount; i++)
		{
			if (units[i] == null)
				continue;
			if (!isDisabled(units[i]) && units[i].canAct())
			{
				count++;
			}
		}
		return count;
	}

	public static void drawMessage(Graphics g)
	{
		if((Game.isPaused()) || (Game.isInMenu()))
			return;

		if(master == null)
			return;

		String text = "";

		if(text != "")
			Game.drawString(g, text, Game.fonts[5], 398, 50, 24, true, 0);

			// messageTimer is decremented on every call that gets this far, so the text shows for
			// as many frames as the timer held, and only while master is not in state 1.
			if(--messageTimer >= 0 && master.state != 1)
			{
				text  = formatPlaceholder("\\0" + Game.getText(884),messageValue+"");
				if(text != "")
					Game.drawString(g, text, Game.fonts[4], 200, 80, 3, true, 1);
			}
	}

	/**
	 * With followSprite, uses the sprite's current frame and row; otherwise it uses the cell at
	 * index 0. When flag 1 is set, the first value of each group of four points is negated to
	 * mirror the frame horizontally.
	 */
	private int[] buildFrame(boolean followSprite)
	{
		int angle = sprite.getRenderer().cellIndexOf(getCellX(), 0);

		angle = followSprite ? sprite.getFrameId() : angle;

		if(getSprite().hasCells(angle))
		{
			int row = followSprite ? getCellY() : 0;

			frameData = getSprite().getCellPoints(getCellX(), row, null, 1, -1);

			if (hasFlag(1))
				for (int i = 0; i < frameData.length; i += 4)
					frameData[i] = -frameData[i];
		}
		else
			frameData = null;

		return frameData;
	}

	private void moveTowardAndDone(int b, int eS, int vf)
	{
		if(spawnChild(b, eS, vf))
			updateChildFlags();
	}

	
	/**
	 * Sets or clears bit 0x4000 of the featureFlags of this actor's sprite renderer.
	 */
	private void setHidden(boolean flag)
	{
		TileMapRenderer sb = sprite.getRenderer();
		if(flag)
			sb.featureFlags |= 0x4000;
		else
			sb.featureFlags &= ~0x4000;
	}

	private void startMoveWithFlag(int x, int y, int value)
	{
		startMove(x, y, value, true);
	}
	
	private void alignTo(Actor src)
	{
		if(src != null)
		{
			updateAngle5(src.posX, src.posY);
		}
	}
	
	/**
	 * The damage travels through the static pendingDamage rather than as an argument, so it must
	 * be set before placeUnit runs.
	 */
	private void attackAt(int x, int y, int param)
	{
		pendingDamage = param;
		placeUnit(31, x, y, -1, true, true, false, this);
	}
	
	/**
	 * When this actor's contact rectangle (altBounds) touches the player or an eligible enemy
	 * unit, this actor gives that target a velocity of APPROACH_SPEED, aimed from the offset
	 * between the two, and links the target back to itself. A player in state 5 keeps its own
	 * velocity but is still linked. Targets no longer touching or no longer eligible are released
	 * when they were linked to this actor.
	 */
	private void updateTargeting(boolean checkMutual)
	{
		if(overlaps(this, Game.player))
		{
			updateBounds(0);
			if(checkMutual && !Game.player.isBusy() && Game.player.hitTimer <= 0 &&
			!Game.isEmptyRect(altBounds) && Game.intersects(Game.player.bounds2, altBounds))
			{
				int angle = GLLib.atan2(posX - Game.player.posX, posY - Game.player.posY);
				velX = GLLib.fromFixed(GLLib.cos(angle) * APPROACH_SPEED);
				velY = GLLib.fromFixed(GLLib.sin(angle) * APPROACH_SPEED);
				if(Game.player.state != 5)
				{
					Game.player.velX = velX;
					Game.player.velY = velY;
				}
				Game.player.pushedBy = this;
				Game.player.target = this;
			}
			else if(Game.player.pushedBy == this)
			{
				Game.player.pushedBy = null;
				Game.player.target = null;
				Game.player.clearVelocity();
			}
		}

		for(int i = 0; i < Game.actorCount; i++)
		{
			Actor target = Game.actors[i];
			if(target.kind == ACTOR_ENEMY_UNIT && !isDisabled(target) && !target.isCategoryFourActive() && !target.isStunned())
			{
				updateBounds(0);
				if(overlaps(this, target))
				{
					target.updateBounds(1);
					if(checkMutual && !Game.isEmptyRect(altBounds) && Game.intersects(target.bounds2, altBounds))
					{
						int angle = GLLib.atan2(posX - target.posX, posY - target.posY);
						velX = GLLib.fromFixed(GLLib.cos(angle) * APPROACH_SPEED);
						velY = GLLib.fromFixed(GLLib.sin(angle) * APPROACH_SPEED);
						target.velX = velX;
						target.velY = velY;
						target.target = this;
						if(target.kind == 1 && target.state != 61)
							target.setAction(61);
					}
				}
			}
			else if(target.target == this)
				target.target = null;
		}
	}
	
	/**
	 * Both paths end with destroy(). The true path spawns an effect at path point 3 that keeps
	 * this actor's flag bits 512 and 1024. The false path deals 2 damage at the actor's own
	 * position. Both clear params[4] to -1 once transferTo succeeds.
	 */
	private void executeAction(boolean flag)
	{
		if(flag)
		{
			Game.spawn(getPathCount(3), getPathSum(3), 31, 2).addFlags(flags & 1536);
			Game.triggerEffect();
			Game.shake(3, 3, 16);
			if(getCellX() == 4)
			{
				if(transferTo(params[4], false))
					params[4] = -1;
			}
		}
		else
		{
			attackAt(posX, posY, 2);
			if(transferTo(params[4], false))
				params[4] = -1;
		}
		destroy();
	}
	
	private void setFrameFor(int cellIndex, int instant, int base)
	{
		cellIndex = nudgeAroundObstacle(cellIndex, 0, base);
		sendState(cellIndex, instant);
	}

	/**
	 * Adds an offset for the facing in params[2] to the base cell and sets the mirror flag. Mode 0
	 * has eight facings, and facings 5 and above reuse the mirrored frame of 8 minus the facing:
	 * base 10 with facing 7 gives cell 11, mirrored. Mode 1 uses three frames: +1 for facings 2
	 * and 6 (6 mirrored), +2 for facings 3 to 5, and +0 otherwise. Any other mode only mirrors.
	 */
	private void setDirectionFrame(int direction, int instant, int mode)
	{
		int facing = params[2];
		if(mode == 0)
		{
			if(facing >= 5)
			{
				setFlagged(true);
				direction += 8 - facing;
			}
			else
			{
				setFlagged(false);
				direction += facing;
			}
		}
		else if(mode == 1)
		{
			if(facing < 3 || facing > 5)
			{
				if(facing == 2)
				{
					direction++;
					setFlagged(false);
				}
				else if(facing == 6)
				{
					direction++;
					setFlagged(true);
				}
				else
					setFlagged(false);
			}
			else
			{
				direction += 2;
				setFlagged(false);
			}
		}
		else if(facing >= 5)
			setFlagged(true);
		else
			setFlagged(false);
		sendState(direction, instant);
	}

	/**
	 * Before any sequence has been sent, re-sending the current cell first sets sequence -1 so the
	 * animation restarts rather than being ignored.
	 */
	final void sendState(int cellIndex, int instant)
	{
		if(sprite == null)
			return;
		if(lastAction == -1 && instant != -1 && cellIndex == getCellX())
			sprite.setSequence(-1, 1);
		sprite.setSequence(cellIndex, instant);
		lastAction = instant;
	}

	public final Actor spawnCopy(int param, int c, int d)
	{
		Actor child = Game.spawn(posX, posY, 31, 8);
		child.addFlags(2052);
		child.cooldown3 = cooldown3 + 1;
		int minLimit = boundsJ[0];
		int maxLimit = boundsJ[1];
		// Shifting binds more loosely than addition, so this is (minLimit + c) / 2.
		int midpoint = minLimit + c >> 1;
		// clampMax is the smaller of boundsJ[1] and d.
		int clampMax = maxLimit <= d ? maxLimit : d;
		child.params[2] = 0;
		child.params[4] = minLimit;
		child.params[5] = maxLimit;
		child.params[6] = midpoint;
		child.params[7] = clampMax - 10200;
		child.params[8] = c;
		child.params[9] = d;
		return child;
	}

	/**
	 * Returns the angle from this actor to the other one, not a distance. It uses their
	 * bounds-derived points unless either rectangle is empty; a beacon uses its path point 2, and
	 * the player always falls back to raw positions.
	 */
	public final int distanceTo(Actor other, int boundsMode, int useIJBounds)
	{
		int srcX;
		int srcY;
		int dstX;
		int dstY;

		updateBounds(2);
		other.updateBounds(0);

		boolean usMustUseRealPos = Game.isEmptyRect(boundsJ);
		boolean otherMustUseRealPos = Game.isEmptyRect(other.altBounds);

		if(usMustUseRealPos || otherMustUseRealPos)
		{
			srcX = posX;
			srcY = posY;
			dstX = other.posX;
			dstY = other.posY;
		}
		else
		{
			srcX = (kind == ACTOR_BEACON) ? getPathCount(2) : boundsJ[0];
			srcY = (kind == ACTOR_BEACON) ? getPathSum(2) : boundsJ[1];
			dstX = other.getPathCount(0);
			dstY = other.getPathSum(0);

			if(kind == ACTOR_PLAYER)
			{
				srcX = posX;
				srcY = posY;
				dstX = other.posX;
				dstY = other.posY;
			}
		}
		return GLLib.atan2(dstX - srcX, dstY - srcY);
	}

	final void attackWith(Actor target, int speed, int action, int deltaAction, int speedMod, int direction)
	{
		applyInteraction(target, speed, action, deltaAction, speedMod, direction, -1, true);
	}

	// Walks the tiles on the line between the two actors; true if one of them blocks it
	public final boolean isPathBlocked(Actor from, Actor to, int execute)
	{
		int fx = from.posX >> 8;
		int fy = from.posY >> 8;
		int tx = to.posX >> 8;
		int ty = to.posY >> 8;

		int sc = fx / 16;
		int ec = tx / 16;
		int sr = fy / 16;
		int er = ty / 16;

		boolean usePassable = from.hasFlag(512);
		boolean targetPassable = to.hasFlag(512);
		int checkObstacle;
		// Picks filterTile's starting mode: 4 if the source has flag 512, 1 if only the target has
		// it, and 2 otherwise.
		if(usePassable)
			checkObstacle = 4;
		else if(targetPassable)
			checkObstacle = 1;
		else
			checkObstacle = 2;

		int dx = ec - sc;
		int dy = er - sr;
		int xDir, sdx;
		int yDir, sdy;

		if(dx < 0) { xDir = -1; sdx = -dx; } else { xDir = 1; sdx = dx; }
		if(dy < 0) { yDir = -1; sdy = -dy; } else { yDir = 1; sdy = dy; }

		int c = sc;
		int r = sr;

		if(sdx > sdy)
		{
			int x = sdx >> 1;
			while(c != ec)
			{
				checkObstacle = filterTile(c, r, checkObstacle);
				if(checkObstacle < 0)
					return true;
				c += xDir;
				x += sdy;
				if(x > sdx)
				{
					r += yDir;
					x -= sdx;
				}
			}
		}
		else
		{
			int x = sdy >> 1;
			while(r != er)
			{
				checkObstacle = filterTile(c, r, checkObstacle);
				if(checkObstacle < 0)
					return true;
				r += yDir;
				x += sdx;
				if(x > sdy)
				{
					c += xDir;
					x -= sdy;
				}
			}
		}
		return false;
	}
	
	final void addFlags(int bits)
	{
		flags |= bits;
	}

	final void clearFlags(int bits)
	{
		flags &= ~bits;
	}
	
	final boolean hasFlag(int bits)
	{
		return (flags & bits) != 0;
	}

	final int getAttribute(int key)
	{
		return params[key];
	}

	final void setAttribute(int key, int value)
	{
		params[key] = value;
	}

	final void sendStateChange(int cellIndex, int instant)
	{
		if(sprite == null)
			return;
		sprite.setSequence(-1, 1);
		sprite.setSequence(cellIndex, instant);
		lastAction = instant;
	}

	/**
	 * Mode 0 matches cells stateValues to stateValues+4, so 10 matches 10 to 14. Mode 1 matches
	 * three cells, and any other mode matches exactly.
	 */
	public final boolean isInState(int stateValues, int mode)
	{
		if(mode == 0)
			return ((getCellX() >= stateValues) && (getCellX() <= stateValues + 4));
		else if(mode == 1)
			return ((getCellX() >= stateValues) && (getCellX() <= stateValues + 2));
		else
			return (getCellX() == stateValues);
	}

	/**
	 * Returns 1 when there is no waypoint or none is left, 3 while still moving, 2 when arrived
	 * but the waypoint's sortKey is not yet used up, and 4 after advancing to the next waypoint.
	 * Each arrival call subtracts unitAction from sortKey.
	 */
	public final int stepPath(int speedCombatUnit, int unitAction)
	{
		int result;
		if(bonus == null)
		{
			result = 1;
		}
		else if(moveDirect(bonus.x, bonus.y, speedCombatUnit))
		{
			bonus.sortKey -= unitAction;
			if(bonus.sortKey <= 0)
			{
				bonus = findTemplate(bonus.parentX);
				if(bonus == null)
					result = 1;
				else
				{
					bonus.computeSortKey();
					result = 4;
				}
			}
			else
				result = 2;
		}
		else
		{
			result = 3;
		}
		return result;
	}

	public final void moveSmooth(int srcX, int srcY)
	{
		tickState(srcX, srcY, true);
	}

	public final void setPosition(int x, int y)
	{
		placeAt(x, y, true);
	}

}
