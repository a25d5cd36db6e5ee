/*
 * Runs one frame of an actor's logic. runLogic first refreshes collision and attachment and
 * advances up to four sprites by the frame time, which is divided by the world's slow factor in
 * slow motion. It then ticks any attached effect and dispatches on kind. Most kinds hand off to
 * their own update method. Kind 2 runs an inline flight state machine, kind 40 a proximity-driven
 * cycle, kind 100 a trigger that fires up to three target actors when its source actors meet a
 * condition, and kind 104 a zone whose params[2] picks its effect. The static fields are shared by
 * every actor, so trigger and zone state carries across instances.
 */
package com.solsatra.android.GAND.GloftSPHF.S400x240;

class Actor {

	/**
	 * Set from params[3] while the companion stands inside a kind-104 sub-type 12 zone.
	 */
	static int linkedFlagS;

	/**
	 * Set from params[3] while the player stands inside a kind-104 sub-type 12 zone.
	 */
	static int linkedFlagT;
	
	/**
	 * Shared by all actors: while non-zero, a kind-104 sub-type 4 zone whose two counters are
	 * equal bumps params[8], which starts its countdown.
	 */
	static int cooldown2;

	/**
	 * Lets a kind-100 sub-type 6 trigger keep draining bonusTotal during a dialog or menu, as long
	 * as this actor is in state 2 and the world is not paused.
	 */
	static Actor master;
	
	int cooldown3;

	/**
	 * Selects the branch of the switch in runLogic; -1 makes the actor destroy itself on its next
	 * update.
	 */
	int kind;

	/**
	 * World coordinates with 8 fractional bits: they are shifted right by 8 before tile lookups,
	 * and whole-unit params such as params[1] are shifted left by 8 before they are compared with
	 * them.
	 */
	int posX, posY;

	int velX, velY;

	int flags;

	/**
	 * Per-kind slots whose meaning depends on kind and on params[0] or params[2]; the branches
	 * below index up to params[29].
	 */
	int[] params;

	/**
	 * Region read as two corners: the midpoint is taken as (bounds[0] + bounds[2]) >> 1 and
	 * (bounds[1] + bounds[3]) >> 1.
	 */
	int[] bounds = new int[4];

	int[] bounds2;

	/**
	 * Region that kind 40 tests against the player and partner positions.
	 */
	int[] altBounds;

	private int animFrame2;

	/**
	 * Written from the Bezier result for flight sub-type 7, just before restoreScreenPos is
	 * called.
	 */
	int screenX, screenY;

	int state;

	int typeId;

	int animFrame;

	/**
	 * Each non-null sprite advances by the frame time when the cooldown is ready; sprite itself is
	 * skipped while flag 0x20000000 is set.
	 */
	SpriteEngine sprite, altSprite, effectSprite, auxSprite;

	Effect effect;

	Actor target, attackTarget, follower, target2;

	/**
	 * Delegates to moveTo with its last argument fixed to true.
	 */
	public final void placeAt( int px, int py, int t)
	{
		moveTo(px, py, t, true);
	}

	/**
	 * Shared pool drained by half the frame time per update of any kind-100 sub-type 6 trigger,
	 * clamped at zero; at zero every such trigger fires.
	 */
	public static int bonusTotal;

	/**
	 * Shared countdown used by kind-100 sub-type 23; it is not reloaded here, so it keeps its
	 * value between frames and across actors.
	 */
	private static int holdTimer;

	/**
	 * When checkPickup is true, the actor returns after its effect update unless
	 * isIgnoredByCollision reports true.
	 */
	void runLogic(boolean checkPickup)
	{

		// Collision and attachment run before every early return below, so even paused or flagged
		// actors keep them up to date.
		scanCollision();
		
		resolveAttachment();
		
		// Example: a frame time of 60 with slow motion on and slowFactor 3 advances sprites by 20.
		int dt = GLLib.frameTime;
		if(GameWorld.slowMotion) { dt = dt / GameWorld.slowFactor; }
		
		if(isCooldownReady())
		{
			if(!hasFlag(0x20000000) && sprite != null) { sprite.advanceFrame(dt); }
			if(altSprite != null) altSprite.advanceFrame(dt);
			if(effectSprite != null) effectSprite.advanceFrame(dt);
			if(auxSprite != null) auxSprite.advanceFrame(dt);
		}
		
		// This pause check comes after sprite animation, so actors held by a running script still
		// animate.
		if(GameWorld.activeScript != null)
		{
		
			if(GameWorld.activeScript.isRunning())
			{
				// while a script runs, only these kinds and actors without flag 4 keep updating
				if(kind != 103
						&& kind != 33
						&& kind != 14
						&& kind != 7
						 && (flags & 0x4) != 0) {return;}
			}
		}
		
		// A finished effect is dropped here, so it is updated once more on the frame it dies and
		// never after.
		if(effect != null)
		{
			effect.update();
			if(!effect.isAlive()) { effect = null; }
		}
		
		if(checkPickup && !isIgnoredByCollision()) { return; }
		
		// Flag 0x40 skips all kind-specific logic while leaving collision, animation and effect
		// updates active.
		if(hasFlag(0x40)) { return; }

		switch(kind)
		{
		case -1:
			destroy();
			break;
		case 1:
			updateEnemy();
			break;
		case 2:

			// only sub-types 0 to 29, except 2, run the state machine below
			if(params[0] < 0 || params[0] > 29 || params[0] == 2)
			{
				break;
			}

			switch(state)
			{
			// First frame of flight: it sets up the target point and then switches to state 1.
			case 0:
				// Sub-type 7 builds a quadratic arc. The start is the spawn point, the end is 6144
				// above target2 or the player, and the control point sits horizontally midway and
				// 6144 above the smaller of the two y values. Example: start (0, 10000) and end
				// (20000, 4000) give a control point of (10000, -2144).
				if(params[0] == 7)
				{
					params[24] = params[1] << 8;
					params[25] = params[2] << 8;
					if(target2 != null)
					{
						params[5] = target2.posX;
						params[6] = target2.posY  - 6144;
					}
					else
					{
						params[5] = GameWorld.player.posX;
						params[6] = GameWorld.player.posY - 6144;
					}
					params[28] = GameWorld.distance(
							params[24], params[25], 
							params[5], params[6]);
					// params[29] is the arc progress, raised by 15 each frame; params[28] holds
					// the total distance it is measured against.
					params[29] = 15;
					
					params[26] = (params[24] + params[5]) / 2;
					params[27] = (params[25] < params[6] ? params[25] : params[6]) - 6144;
					
				}
				else
				{
					params[5] = (posX);
					params[6] = (posY);
				}
				state = 1;
				// The first frame already advances params[10..11], scaled by the slow factor like
				// the per-frame steps in state 1.
				params[10] = params[10] + (params[12] / GameWorld.slowFactor);
				params[11] = params[11] + (params[13] / GameWorld.slowFactor);
				break;
			case 1:
				// No break follows the destroy, so the rest of this frame's flight logic still
				// runs.
				if(hasFlag(1024)){
					destroy();
				}
				// Sub-type 24 takes no break here, so after its own movement it still goes through
				// the view and end checks below.
				if(params[0] == 24)
				{
					velX = 1024;
					updateMovement2();
				}
				else if(params[0] == 7)
				{
					// The arc parameter is params[29] * bezierScale / params[28]. Example: with a
					// distance of 300 it reaches bezierScale after 20 frames of +15.
					GLLib.quadBezier(GameWorld.toScreenX(params[24]), GameWorld.toScreenY(params[25]),
							GameWorld.toScreenX(params[26]), GameWorld.toScreenY(params[27]),
							GameWorld.toScreenX(params[5]), GameWorld.toScreenY(params[6]),
							params[29] * GLLib.bezierScale / params[28]);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					params[29] +=15;
					// Arrival needs the actor within 15 of the end point and at or past its y.
					// Only a kind-20 follower routes it through state 2 and its spawns; otherwise
					// it is destroyed directly.
					if(GameWorld.distance(posX, posY, params[5], params[6]) <= 15
							&& posY >= params[6])
					{
						if(follower != null && follower.kind == 20) {state=2;}
						else {
							destroy();
						}
					}
					break;
				}
				// The listed sub-types ignore the view. Any other ends its flight once it leaves
				// the view bounds widened by 4096 on every side.
				if(params[0] != 17 && 
						params[0] != 18 && 
						params[0] != 21 &&
						params[0] != 11 &&
						params[0] != 1 &&
						params[0] != 28 &&
						params[0] != 29 &&
						!GameWorld.isInRect(posX, posY, 
								GameWorld.viewBounds[0] - 4096, 
								GameWorld.viewBounds[1] - 4096,
								GameWorld.viewBounds[2] + 4096, 
								GameWorld.viewBounds[3] + 4096))
				{
					params[19] = 0;
					// Sub-type 23 snaps to the right view edge if its spawn x lies left of its
					// current whole-unit x, otherwise to the left edge, and flags params[19] = 1.
					if(params[0] == 23)
					{
						if(params[1] < posX >> 8)
						{
							posX = GameWorld.viewBounds[2];
						}
						else
						{
							posX = GameWorld.viewBounds[0];
						}
						params[19] = 1;
					}
					state = 2;
				}
				else
				{
					// Each step is divided by the slow factor, so slow motion slows both the
					// movement and the animFrame countdown of 256 per frame.
					posX = posX + (params[3] / GameWorld.slowFactor);
					posY = posY + (params[4] / GameWorld.slowFactor);
					params[10] = params[10] + (params[12] / GameWorld.slowFactor);
					params[11] = params[11] + (params[13] / GameWorld.slowFactor);
					params[8] = params[8] + (params[12] / GameWorld.slowFactor);
					params[9] = params[9] + (params[13] / GameWorld.slowFactor);
					animFrame = animFrame - (256 / GameWorld.slowFactor);

					// The reference point in params[5..6] moves with the same velocity only once
					// it is more than 70 away, so it trails the actor.
					if(GameWorld.distance(posX, posY, params[5], params[6]) > 70)
					{
						params[5] = params[5] + (params[3] / GameWorld.slowFactor);
						params[6] = params[6] + (params[4] / GameWorld.slowFactor);
					}

					switch(params[0])
					{
					// The actor ends at 80 or more from its spawn point; unlike sub-type 22, it is
					// also moved to the origin.
					case 12:
						if(GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) >= 80)
						{
							posX = 0;
							posY = 0;
							params[19] = 0;
							state = 2;
						}
						break;
					case 15:
					// These land once their y reaches params[18] and snap onto the stored point
					// (params[17], params[18]).
					case 17:
					case 18:
						if(posY >= params[18])
						{
							state = 2;
							posX = params[17];
							posY = params[18];
						}
						break;
					case 22:
						if(GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) > 80)
						{

							params[19] = 0;
							state = 2;
						}
						break;
					// Sub-type 24 moves upward and stops at y params[18].
					case 24:
						if(posY <= params[18])
						{
							state = 2;
							posY = params[18];
						}
						break;
					}
					
				}

				break;
			case 2:
				// With flag 0x10000 the actor stays in state 2 without being destroyed or spawning
				// anything.
				if((flags & 0x10000) != 0)
				{
					break;
				}
				// destroy runs before the spawns, and the spawns below still read this actor's
				// position and params.
				destroy();
				int g;
				switch(params[0])
				{
				case 3:
				case 4:
				case 5:
					
					// Sub-type 3 spawns kind 25 with value 0 and sprite 1, while 4 and 5 use value
					// 3 and sprite 4. If the spawn fails, the break also skips the quake and
					// sound.
					g = 0;
					if(params[0] == 4 || params[0] == 5) g = 3;
					Actor k =  GameWorld.spawnActor(posX, posY, 25, g);
					if(k == null) { break; }
					TileMapRenderer f = GameWorld.tileRenderers[25];
					g = 1;
					if(params[0] == 4 || params[0] == 5) g = 4;
					k.altSprite= k.obtainSprite(f, k.altSprite, g, -1);
					k.params[3] = 100;
					k.addFlags(2048);
					// Terrain 12 under the spawned actor's centre gives it flag 512 and a
					// cooldown3 of 70.
					if(k.updateCenterTerrain() == 12)
					{
						k.addFlags(512);
						k.cooldown3= 70;
					}
					if(params[0] == 5) k.params[11] = 1;
					else k.params[11] = 4;
					if(hasPathTo(3)) {
						GameWorld.startQuake(10, 10, 16);
						GameWorld.playSfx(17);
					}
					break;
				case 7:
					// A kind-22 follower turns the hit into a kind-9 actor at the player, which
					// copies the player's cooldown3, and the player is hidden and stopped. A
					// kind-20 follower spawns at the arc end instead, with one less.
					if(follower != null && follower.kind == 22)
					{
						Actor as = GameWorld.spawnActor(GameWorld.player.posX, GameWorld.player.posY + 1, 9, 0x10);
						if(as != null){
							as.cooldown3= GameWorld.player.cooldown3;
							GameWorld.player.setHidden(true);
							GameWorld.player.stopMovement();
						}
					}
					else if(follower != null && follower.kind == 20)
					{
						Actor as = GameWorld.spawnActor(params[5], params[6], 9, 0x25);
						if(as != null){
							as.cooldown3= GameWorld.player.cooldown3 - 1;
						}
					}
					break;
				}
					
				break;
			// Fade-out: alpha params[7] drops by 20 per frame. Example: from 100 it is drawn at
			// 100, 80, 60, 40 and 20, then state 2 is entered on the sixth frame.
			case 4:
				sprite.getSprite().setBlendMode(0, 1);
				if(params[7]  <= 0)
				{
					state = 2;
					break;
				}
				GameWorld.setAlpha(sprite.getSprite(), 0, params[7]);
				params[7]  -= 20;
			}
			break;
		case 4:
			updateItem();
			break;
		case 5:
			switch(state)
			{
			case 0:
			case 1:

				// A null sprite never finishes, so such an actor stays in this state.
				if(sprite == null || !sprite.isFinished())
				{
					break;
				}
				destroy();
				// Only state-0 actors are counted in pendingCount, so only they decrement it.
				if(state == 0)
				{
					GameWorld.pendingCount--;
				}
				break;
			}
			break;
		case 6:
			updateDecor();
			break;
		case 7:
			updateBehavior2();
			break;
		case 9:
			updateTrigger();
			break;
		case 11:
			updateAttack();
			break;
		case 12:
			updateProjectile();
			break;
		case 13:
			updateState3();
			break;
		case 14:
			updateBehavior5();
			break;
		case 15:
			updateState();
			break;
		case 16:
			updateMovement3();
			break;
		case 19:
			updateSpawnLogic();
			break;
		case 20:
			updatePlatform();
			break;
		case 22:
			updateAI();
			break;
		case 23:
			selectTool();
			break;
		case 24:
			updateMovement();
			break;
		case 26:
			updateHazard();
			break;
		case 31:
			// handleMarked runs once per matching entry, so an actor listed twice triggers it
			// twice.
			for(int c = 0; c < GameWorld.markedCount; c++)
			{
				if(GameWorld.markedActors[c] == this)
				{
					GLLib.handleMarked();
				}
			}
			
			break;
		case 36:
			updateEmitter();
			break;
		case 37:
			updateFollow();
			break;
		case 39:
			updateBehavior4();
			break;
		case 40:
			Actor h = GameWorld.getPartner();
			// Partner h may be null; each test below treats a missing partner as absent from
			// altBounds.
			clearChildFlags();
			switch(state)
			{
			case 0:
				updateFacing();
				break;
			case 1:
				// Each state calls setTurnAction with the next number: state 1 uses 2, 2 uses 3, 3
				// uses 4 and 4 uses 1. States 2 and 4 wait for the sprite state, state 1 waits for
				// someone to enter and state 3 for everyone to leave.
				if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, altBounds) || (h!= null && GameWorld.contains(h.posX, h.posY, altBounds)))
				{
					switch(params[1])
					{
					case 0:
						setTurnAction(2);
						break;
					case 1:
						// + binds tighter than >>, so these are the bounds midpoints. Example:
						// bounds[0] 100 and bounds[2] 300 give 200.
						moveAndFinish(127, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
						if(GameWorld.isKeyPressed(16400+16))
						{
							destroyChild();
							params[1] = 0;
							setTurnAction(2);
						}
					default:
						break;
					}
				}
				break;
			case 2:
				if(isSpriteState(1)) {
					setTurnAction(3);}
				break;
			case 3:
				if((h== null && !GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, altBounds)) ||
						( h != null && !GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, altBounds) &&  
								!GameWorld.contains(h.posX, h.posY, altBounds)))
				{
					setTurnAction(4);
				}
				break;
			case 4:
				if(isSpriteState(2)) {  
					setTurnAction(1);}
				break;
			default:
				break;
			}
			break;
		case 41:
			updateAi();
			break;
		case 43:
			spawnMonsters();
			break;
		case 100:
			Actor[] disabler = new Actor[3];
			Actor[] target = new Actor[3];
			boolean flag = false;
			// Each of the three slots pairs a source from params[3..5] with a target from
			// params[6..8]. Negative ids leave a slot empty, and flag records whether any actor
			// was found.
			for(int c = 0; c < 3; c++)
			{
				// Sub-type 34 matches source ids by hand: kind-11 actors by params[6], others by
				// typeId. -1 means no source, and the first match wins.
				if(params[0] == 34)
				{
					int j = params[c+3];
					disabler[c] = null;
					
					if(j != -1)
					{
						for(int g = 0; g < GameWorld.actorCount; g++)
						{
							if(GameWorld.actors[g] == null) { continue;}
							if(GameWorld.actors[g].kind == 11)
							{
								if(GameWorld.actors[g].params[6] == j) {disabler[c] = GameWorld.actors[g]; break;}
							}
							else
							{
								if(GameWorld.actors[g].typeId == j) {disabler[c] = GameWorld.actors[g];break;}
							}
						}
					}
				}
				else
				{
					if(params[c+3] >= 0)
					{
						disabler[c] = GameWorld.findActor(params[c + 3]);
					}
				}
				if(params[c+6] >= 0)
				{
					target[c] = GameWorld.findActor(params[c + 6]);
				}
				if(disabler[c] != null || target[c] != null)
				{
					flag = true;
				}
			}

			// With nothing found, the trigger does nothing, except for sub-types 6 and 22, which
			// run on shared state.
			if(!flag && !(params[0] == 6 || params[0] == 22)) { break;}

			switch(params[0])
			{
			case 0:
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] != null && disabler[c].canAct())
					{
						if(target[c] != null) { target[c].updateTimers();}
					}
				}
				break;
			case 1:
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] != null && disabler[c].canAct())
					{
						if(target[c] != null) { target[c].onDeath();}
					}
				}
				break;
			// A slot without a source fires its target unconditionally; otherwise the target fires
			// only once the source is disabled.
			case 2:
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) 
					{
						if(target[c] != null) { target[c].updateTimers();}
						continue;
					}
					if(isDisabled(disabler[c]) && target[c] != null) { target[c].updateTimers();}
				}
				break;
			case 3:
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) 
					{
						if(target[c] != null) { target[c].onDeath();}
						continue;
					}
					if(isDisabled(disabler[c]) && target[c] != null) { target[c].onDeath();}
				}
				break;
			case 4:
				// One-shot: the first frame the player is inside (and not in state 94) updates
				// every target and removes the trigger.
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds) && 
						GameWorld.player.state != 94)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null) { target[c].updateTimers();}
					}
					destroy();
				}
				break;
			case 5:
				if(bothCanCross(this, GameWorld.player) && GameWorld.intersects(bounds, GameWorld.player.bounds2))
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null)
						{
							target[c].onDeath();
						}
					}
					destroy();
				}
				break;
			case 6:
				// Example: a frame time of 50 drains 25 per frame, so a total of 100 fires after
				// four frames.
				if((!GameWorld.isDialogOpen() && !GameWorld.isMenuOpen())
						|| (master != null && master.state == 2 && !GameWorld.isPaused))
				{
					bonusTotal = bonusTotal - (GLLib.frameTime / 2);
					if(bonusTotal < 0) { bonusTotal = 0;}
				}
				if(bonusTotal <= 0)
				{
					destroy();
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null)
						{
							target[c].updateTimers();
						}
					}
				}
				break;
			case 7:
				// No destroy follows, so the targets are updated every frame while all three
				// values stay at or below zero.
				if(GameWorld.player.getHealth() <= 0 &&
						GameWorld.player.getEnergy() <= 0 &&
						GameWorld.player.getReserve() <= 0)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) { continue;}
						target[c].updateTimers();
					}
				}
				break;
			case 8:

				// Every present source must be disabled. Empty slots are skipped, so a trigger
				// with only targets fires at once.
				flag = true;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					if(!isDisabled(disabler[c]))
					{
						flag = false;
						break;
					}
				}

				if(flag)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null)
						{
							target[c].updateTimers();
						}
					}
					destroy();
				}
				break;
			case 9:
				flag = true;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					if(!isDisabled(disabler[c]))
					{
						flag = false;
						break;
					}
				}

				if(flag)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null)
						{
							target[c].onDeath();
						}
					}
					destroy();
				}
				break;
			case 10:
				// Integer division: params[3] of 52 fires at params[4] of 10 or less. This repeats
				// every frame with no destroy.
				if(GameWorld.player.params[4] <= GameWorld.player.params[3] / 5)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) { continue;}
						target[c].updateTimers();
					}
				}
				break;
			case 11 :
			case 13 :
			case 14 :
				if(GameWorld.intersects(bounds, GameWorld.player.bounds))
				{
					for(int c = 0; c < 3; c++)
					{
						// The break leaves the loop, so only the first non-null target starts its
						// sequence.
						if(target[c] != null)
						{
							GameWorld.startSequence(target[c], 0);
							destroy();
							break;
						}
					}
				}
				break;
			case 12:
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) 
					{
						if(target[c] != null)
						{
							GameWorld.startSequence(target[c], 0);
							destroy();
							break;
						}
						continue;
					}
					if(isTerminal(disabler[c]) && target[c] != null) 
					{ 
						GameWorld.startSequence(target[c], 0);
						destroy();
						break;
					}
				}
				break;
			case 21:
				if(bothCanCross(this, GameWorld.player) && GameWorld.intersects(bounds, GameWorld.player.bounds))
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] != null)
						{
							target[c].animFrame2 = 1;
							target[c].cooldown3 = 70;
						}
					}
					destroy();
				}
				break;
			case 23:
				flag = true;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) 
					{
						continue;
					}
					if(disabler[c].state != 4) { flag = false;}
				}
				
				// The && short-circuits, so holdTimer only counts down on frames where every
				// present source is in state 4.
				if(flag && (holdTimer -= GLLib.frameTime) <= 0)
				{
					for(int l = 0; l < 3; l++)
					{
						if(disabler[l] != null) { disabler[l].destroy();}
					}
					destroy();
					target[0].updateTimers();
					GameWorld.sequenceActive = false;
				}
				break;
			case 24:
				flag = true;
				
				// Repeats every frame while every present source can act; nothing destroys the
				// trigger.
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] != null && !disabler[c].canAct())
					{
						flag = false;
					}
				}
				
				for(int c = 0; c < 3; c++)
				{
					if(flag && target[c] != null)
					{
						target[c].updateTimers();
					}
				}
				break;
			case 25:
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].destroy();
					}
					destroy();
				}
				break;
			case 26:
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].flags |= 16;
					}
					destroy();
				}
				break;
			case 27:
				boolean flag2 = true;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					// Every present source must be crossable and inside bounds; one outside blocks
					// the trigger.
					if(!(bothCanCross(this, disabler[c]) && 
							(GameWorld.contains(disabler[c].posX, 
									disabler[c].posY, bounds))))
					{
						flag2 = false;
					}
				}
				if(flag2)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].updateTimers();
					}
					destroy();
				}
				break;
			case 28:
				flag2 = false;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					if(disabler[c].isChasing())
					{
						flag2 = true;
					}
				}
				if(flag2)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].updateTimers();
					}
					destroy();
				}
				break;
			case 29:
				flag2 = false;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					if(disabler[c].isChasing())
					{
						flag2 = true;
					}
				}
				if(flag2)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].destroy();
					}
					destroy();
				}
				break;
			case 34:
				flag2 = false;
				for(int c = 0; c < 3; c++)
				{
					if(disabler[c] == null) continue;
					// A kind-20 source is tested through the actor found by its params[6], falling
					// back to the source itself; both need isSolidPair.
					if(disabler[c].kind == 20)
					{
						Actor m = findByType(disabler[c].params[6]);
						if(m != null && m.isSolidPair()
								&& (bothCanCross(this, m) && 
										(GameWorld.contains(m.posX, m.posY, bounds))))
						{
							flag2 = true;
						}
						else if(bothCanCross(this, disabler[c]) && disabler[c].isSolidPair() &&
								(GameWorld.contains(disabler[c].posX, 
										disabler[c].posY, bounds)))
						{
							flag2 = true;
						}
					}
					else if((bothCanCross(this, disabler[c]) && 
								(GameWorld.contains(disabler[c].posX, 
										disabler[c].posY, bounds))))
					{
						flag2 = true;
					}
				}
				if(flag2)
				{
					for(int c = 0; c < 3; c++)
					{
						if(target[c] == null) continue;
						target[c].updateTimers();
					}
					destroy();
				}
				break;
			}
			break;
		case 101:

			runTask();
			break;
		case 103:

			updateCameraFocus();
			break;
		case 104:
			switch(params[2])
			{
			case 3:
				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					if(params[3] == 1)
					{
						GameWorld.loadLevel(params[6]);
						GameWorld.setSpawnPoint(params[8]);
					}
					else
					{
						GameWorld.finishLevel();
					}
					destroy();
				}
				break;
			case 4:

				// Countdown: while the counters differ, params[9] drops each frame and calls
				// onCountdownEnd at zero. Example: both at 30; a non-zero cooldown2 bumps
				// params[8] to 31, and params[9] reaches 0 thirty frames later.
				if(params[9] != params[8])
				{
					params[9]--;
					if(params[9] <= 0)
					{
						GameWorld.onCountdownEnd();
						destroy();
					}
					break;
				}
				if(cooldown2 != 0)
				{
					params[8]++;
				}
				break;
			case 5:
				if(GameWorld.intersects(GameWorld.player.bounds, bounds))
				{
					GameWorld.player.hasCollected = true;
					// Example: params[10] of 3 sets bit value 8 in both masks.
					GameWorld.unlockedMask |= 1 << params[10];
					GameWorld.collectedMask |= 1 << params[10];
					destroy();
				}
				break;
			case 6:
				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					GameWorld.applyToggle(params[3] == 1);
					destroy();
				}
				break;
			case 7:
				// Rewritten every frame, so the last such zone updated decides the player's
				// activeZone.
				if(!hasFlag(0x10000))
				{
					if(params[3] == 1)
					{
						GameWorld.player.activeZone = this;
					}
					else
					{
						GameWorld.player.activeZone = null;
					}
				}
				break;
			case 10:
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					// Written every frame, so with several such zones the last one processed
					// decides the value.
					GameWorld.player.params[1] = 1;
				}
				else
				{
					GameWorld.player.params[1] = -1;
				}
				break;
			case 11:
				if(bothCanCross(this, GameWorld.player) &&
						!GameWorld.player.isClimbing() && 
						!GameWorld.player.isHanging() &&
						GameWorld.player.state != 24 &&
						!GameWorld.player.isHanging() && 
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					// The player's velY is left alone in state 5, though every other effect of the
					// zone still applies.
					velY = GLLib.convertSpeed(params[7]);
					if(GameWorld.player.state != 5) { GameWorld.player.velY =  velY; }
					GameWorld.player.setGrounded(false);
					GameWorld.player.resetJump();
					GameWorld.player.resetFall();
					GameWorld.player.target = this;
				}
				else if(GameWorld.player.target == this)
				{
					GameWorld.player.target = null;
				}

				// Enemies (kind 1, not disabled), kind 15 and kind 7 in a work or special state
				// are linked to this zone while inside; any other actor linked here is released.
				for(int c = 0; c < GameWorld.actorCount; c++)
				{
					Actor a = GameWorld.actors[c];
					if(a == null) { continue; }
					if(a.kind == 1 &&
							!isDisabled(a) &&
							bothCanCross(this, a) && 
							GameWorld.contains(a.posX, a.posY, bounds))
					{
						a.target = this;
					}
					else if(a.kind == 15  &&
							bothCanCross(this, a) && 
							GameWorld.contains(a.posX, a.posY, bounds))
					{
						a.target = this;
					}
					else if(a.kind == 7 && 
							bothCanCross(this, a) && 
							(a.isInWorkState() || a.isInSpecialState()) && 
							GameWorld.contains(a.posX, a.posY, bounds))
					{
						a.target = this;	
					}
					else if(a.target == this)
					{
						a.target = null;
					}
				}
				break;
			case 12:
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					linkedFlagT = params[3];
				}
				// Only the companion's entry also calls transferTo with params[16].
				if(bothCanCross(this, GameWorld.companion) &&
						GameWorld.contains(GameWorld.companion.posX, GameWorld.companion.posY, bounds))
				{
					linkedFlagS = params[3];
					transferTo(params[16], false );
				}
				break;
			case 13:
				// The marker is cleared on exit only if the player's follower is still this zone;
				// follower itself is not reset here.
				if(bothCanCross(this, GameWorld.player) &&
						GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					((Actor)GameWorld.player).animFrame2 = 1;
					GameWorld.player.follower = this;
				}
				else
				{
					if(this == GameWorld.player.follower)
					{
						((Actor)GameWorld.player).animFrame2 = 0;
					}
				}
				break;
			case 14:
				if(GameWorld.intersects(bounds, GameWorld.player.bounds2))
				{

					this.attackWith(GameWorld.player, 40, 0, 0, 0, -1);
					// The hurt timer is set to 16 only when it is not already running, so repeated
					// contact does not extend it.
					if(GameWorld.player.hurtTimer <= 0) { GameWorld.player.hurtTimer = 16; }
					GameWorld.flashScreen(8, 85, 90);
				}
				break;
			case 15:
				updateSpawnCycle();
				break;
			case 18:
				if(bothCanCross(this, GameWorld.player) &&
					GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					
					// The current node changes only when it differs; a failed lookup keeps the old
					// one.
					if(GameWorld.currentNode == null 
							|| GameWorld.currentNode.id != params[15])
					{
						SearchNode a = findTemplate(params[15]);
						if(a != null)
						{
							GameWorld.currentNode = a;
						}
					}
				}
				break;
			case 19:
				if(GameWorld.player.state != 74
						&&
						GameWorld.intersects(bounds, GameWorld.player.bounds))
				{
					GameWorld.player.setState(74);
				}
				break;
			case 20:
				setBonusBurst(3);
				for(int j = 0; j < GameWorld.bulletCount; j++)
				{
					Actor a = GameWorld.bullets[j];
					
					// Bullets already in state 2 or of sub-type 28, 20 or 21 pass through.
					// Sub-type 7 is also spared, while the others are cancelled with a kind-3
					// spawn near them.
					if(a == null || a.state == 2) continue;
					if(a.params[0] == 28 || a.params[0] == 20  || a.params[0] == 21) continue;
					if(GameWorld.overlaps(a, bounds))
					{
						if(a.params[0] != 7)
						{
							a.state = 2;
							GameWorld.spawnActor(a.posX + GLLib.randomRange(-2048, 2048), a.posY + GLLib.randomRange(-2048, 2048), 3,  GameWorld.randomBetween(11, 12));
						}
					}
				}
				break;
			case 21:
				if(GameWorld.player.state != 74
						&&
						GameWorld.player.state != 24
						)
				{
					// Entering sets state 15 unless the player is already in water; leaving
					// restores state 2 and raises waterExitFlag.
					if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
					{
						if(!GameWorld.player.isInWater())
						{
							GameWorld.player.setState(15);
						}
						GameWorld.player.target = this;
					}
					else if(GameWorld.player.target == this)
					{
						GameWorld.player.setState(2);
						GameWorld.player.target = null;
						GameWorld.waterExitFlag = 1;
					}
				}
				break;
			case 22:
				updateAmbientEffects();
				break;
			case 26:
				int t = params[6];
				// Runs once: no change is made if the centre terrain already matches, otherwise
				// the zone is removed after writing it.
				if(t == updateCenterTerrain() ) break;
				GameWorld.setTerrain(bounds[0], bounds[1], bounds[2], bounds[3], t);
				if(t == 2 && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					GameWorld.player.setState(74);
				}
				destroy();
				break;
			case 28:
				if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					
					GameWorld.startQuake(params[6], params[7], params[9]);
					destroy();
				}
				
				break;
			case 31:
				if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					// params[3] of 1 forces crawling (state 51), otherwise it forces standing
					// (state 2); state 126 is left alone in both cases.
					if(params[3] == 1)
					{
						if(!GameWorld.player.isCrawling()
								&& GameWorld.player.state != 126)
						{
							GameWorld.player.setState(51);
						}
					}
					else
					{
						if(GameWorld.player.isCrawling()
								&& GameWorld.player.state != 126)
						{
							GameWorld.player.setState(2);
						}
					}
				}
				break;
			case 32:
				if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					if(params[3] == 1)
					{
						if(!GameWorld.player.hasFlag(512))
						{
							GameWorld.player.addFlags(512);
							GameWorld.player.cooldown3= 70;
						}
					}
					else
					{
						if(GameWorld.player.hasFlag(512))
						{
							GameWorld.player.clearFlags(512);
							GameWorld.player.cooldown3= 20;
						}
					}
				}
				break;
			case 34:
				// Ids are resolved lazily and cached. While the player is inside, params[3] of 1
				// updates follower and kills attackTarget, and any other value does the reverse,
				// every frame.
				if(follower == null) { follower = GameWorld.findActor(params[16]); }
				if(attackTarget == null) { attackTarget = GameWorld.findActor(params[15]); }
			if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
			{
				if(params[3] == 1)
				{
					if(follower != null) {follower.updateTimers();}
					if(attackTarget != null) {attackTarget.onDeath();}
				}
				else
				{
					if(follower != null) {follower.onDeath();}
					if(attackTarget != null) {attackTarget.updateTimers();}
				}
			}
				break;	
			case 36:
				
				if(GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds))
				{
					if(follower == null) { follower = GameWorld.findActor(params[16]); }
					if(this.target == null) { this.target = GameWorld.findActor(params[15]); }
				
					if(follower != null) follower.cooldown3 = params[14];
					if(this.target != null) this.target.setLayer(params[14]);
				}
				break;
			case 40:
				
				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					params[9]--;
					if(params[9] <= 0) 
					{
						params[9] = params[8];
						// Spawns every params[8] frames of overlap, within 5120 (20 whole units)
						// of the player on each axis.
						GameWorld.spawnActor(GameWorld.randomBetween(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120),
								GameWorld.randomBetween(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120),
								16, 0x43);
					}
				}
				break;
			case 41:
				
				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					params[9]--;
					if(params[9] <= 0) 
					{
						// The interval is re-rolled within 5 of params[8]; the spawn point is a
						// random pixel of a 400 by 240 area converted to world coordinates.
						params[9] = GameWorld.randomBetween(params[8] - 5, params[8] + 5);
						GameWorld.spawnActor(GameWorld.toWorldX(GameWorld.randomBetween(0, 400)),
								GameWorld.toWorldY(GameWorld.randomBetween(0, 240)),
								31, 3);
						GameWorld.startQuake(4, 4, 4);
						GameWorld.playSfx(17);
					}
				}
				break;
			case 42:
				
				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					params[9]--;
					if(params[9] <= 0) 
					{
						params[9] = params[8];
						int tmpX = GameWorld.randomBetween(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120);
						int tmpY = GameWorld.randomBetween(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120);
						Actor p = findByParam(2);
						if(p != null && p.state == 9)
						{
						
							// The actor is moved to the random point before the search, even if no
							// direction is found.
							p.posX = tmpX;
							p.posY = tmpY;
							int dir = GameWorld.randomBetween(0, 3);
							int ne = tmpY;
							int tf = tmpX;
							// Tries diagonal offsets of 0x4500 in x and 0x7b00 in y, accepting the
							// first whose tile is 1. After a failed probe dir is -1, so a start of
							// 2 probes 2, then 0, 1, 2.
							for(int k = 0; k < 4; k++)
							{
								dir = (dir + k) % 4;
								switch((dir << 1) + 1)
								{
								case 1:
									ne = tmpY - 0x7b00;
									tf = tmpX + 0x4500;
									break;
								case 3:
									ne = tmpY +  0x7b00;
									tf = tmpX + 0x4500;
									break;
								case 5:
									tf = tmpX - 0x4500;
									ne = tmpY +  0x7b00;
									break;
								case 7:
									ne = tmpY - 0x7b00;
									tf = tmpX - 0x4500;
									break;
								}
								
								if(GameWorld.getTileAt(tf >> 8,
										ne >> 8) == 1)
								{
									break;
								}
								// -1 marks that no free spot was found so far
								dir = -1;
							}
							if(dir != -1)
							{
								
								p.handleCommand(13);
								p.params[1] = (dir << 1) + 1;
							}
						}
					}
				}
				break;
			case 43:

				if(GameWorld.intersects(GameWorld.player.bounds2, bounds))
				{
					params[9]--;
					if(params[9] <= 0) 
					{
						params[9] = params[8];
						Actor p = findByParam(3);
						if(p != null && p.state == 9)
						{
						
							p.posX = GameWorld.player.posX;
							// 12800 is 50 whole units above the player.
							p.posY = GameWorld.player.posY - 12800;
							p.handleCommand(10);
						}
					}
				}
				break;
			}
			break;
		case 106:
			updateTouchBounds();
			break;
		case 107:
			updateCombat();
			break;
		case 110:
		
			if(params[6] == 1)
			{
			}
			break;
		case 113:
			startEvent();
			break;
		case 114:
			updateFollow2();
			break;
		case 109:
			performAction();
			break;
		}
	}
}
