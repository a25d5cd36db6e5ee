/*
 * Runs one game object's per-frame behaviour and keeps the static state that all instances share.
 * updateApproach moves the hero to a linked item when the hero enters this actor's box.
 * updateAttack hurts the hero and companion, caps camera scrolling, and spawns kind-11 actors in
 * the directions flagged in params[3]. updateMovement3 walks an actor along a chain of items,
 * using curved hops between some of them. updateBehavior runs a group that places queued members
 * at spawn points or beside the hero. Positions are fixed point with 8 fractional bits, so ">> 8"
 * gives tile or pixel units.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor {

	/**
	 * Shared group controller: updateBehavior reads its params[4], [13] and [14] and its ownerId,
	 * and state 3 clears it.
	 */
	static Actor anchorActor = null;

	/**
	 * Fixed pool of 1000 slots; the loops scan only the first itemCount entries.
	 */
	public static Item[] items = new Item[0x3e8];
	public static int itemCount = 0;
	
	
	/**
	 * Set to 64 each time updateBehavior spawns an actor.
	 */
	static int chainCount = 0;
	
	
	/**
	 * Shared by every actor: isStunned2 is true while this is positive, and tickCooldowns lowers
	 * it by one per call, stopping at zero.
	 */
	private static int alertTimer = 0;
	/**
	 * Shared gate on hero hits in updateAttack; a hit reloads it from the hitter's params[4], so
	 * every actor waits before the next hero hit.
	 */
	private static int attackCooldown = 0;
	/**
	 * Group members counted by countAlive and searched by updateBehavior; only the first
	 * actorListCount entries are read.
	 */
	private static Actor[] actorList;
	private static int actorListCount;
	/**
	 * Summed by weightedScore against GameTables.costWeights by index, so the weights must be at
	 * least this long.
	 */
	private static int[] costTable;
	private static int groupDepth = 0;
	/**
	 * Next value nextId hands out; resetIds restarts it at 10000.
	 */
	private static int maxTicks;
	/**
	 * castDelay/burstLeft, bonusLevel/ceilingY and fadeX3/armourBonus are the three x,y point
	 * pairs, in that order, for the curve in updateMovement3.
	 */
	private static int castDelay;
	private static int burstLeft;
	private static int bonusLevel;
	private static int ceilingY;
	private static int fadeX3;
	private static int armourBonus;
	/**
	 * Curve progress: step fadeStep of fadeSteps, run up to fadeSteps inclusive. fadeSteps must be
	 * nonzero because it is a divisor.
	 */
	private static int fadeStep;
	private static int fadeSteps;
	/**
	 * Rows of queued actors for elite groups; the current row index is kept in params[14].
	 */
	private static Actor[][] grid;
	int state, nextState ,kind ,posX ,posY, screenX, screenY ,flags;
	int[] params;
	public Item anchorPoint;
	int[] hitBox, hurtBox;
	int cooldown2;
	SpriteAnimator sprite;
	int ownerId;
	ScriptTrack effect2;
	Actor anchor;
	/**
	 * Box tested against the hero's position by GameWorld.pointInBox.
	 */
	int[] bounds = new int[4];

	/**
	 * Two-step trigger. State 0 fires when the hero enters bounds: it locks input, sets hero state
	 * 75 and may start the script track from params[4]. State 1 waits for the fade, then places
	 * the hero on item params[2]. Leaving the box resets to state 0 so the trigger can fire again.
	 */
	private void updateApproach() {
		if (GameWorld.pointInBox(GameWorld.hero.posX, GameWorld.hero.posY,
				bounds)) {
			if (state == 0) {
				GameWorld.hero.setState(75);
				GameWorld.lockInput(4);
				state = 1;
				if (params[4] > 0) {
					effect2 = new ScriptTrack();
					effect2.startTrack(ScriptTrack
							.findTrackIndex(params[4]));
					effect2.resume();
					updateDialog();
				}
			} else if (state == 1 && GameWorld.isFadeDone()) {
				// The item lookup is cached, so it runs once per actor.
				if (anchorPoint == null) {
					anchorPoint = findItemById(params[2]);
				}
				GameWorld.hero.anchorPoint = anchorPoint;
				GameWorld.hero.setState(76);
				GameWorld.hero.posX = anchorPoint.x;
				GameWorld.hero.posY = anchorPoint.y;
				// Tile code 12 sets flag 512 with cooldown2 70; any other tile clears it and uses
				// 20.
				if (GameWorld.hero.getTileCode() == 12) {
					GameWorld.hero.addFlags(512);
					GameWorld.hero.cooldown2 = 70;
				} else {
					GameWorld.hero.removeFlags(512);
					GameWorld.hero.cooldown2 = 20;
				}
				// Subtracting half of a 320x240 view centers the camera on the point; for example,
				// a point at 400,300 pixels gives a camera at 240,180.
				GameWorld.setCamera(
						(anchorPoint.x >> 8)
								- 160,
						(anchorPoint.y >> 8)
								- 120);
				GameWorld.cameraOffsetX = -160;
				GameWorld.cameraOffsetY = -120;
				if (params[3] != -1 && anchor == null) {
					anchor = GameWorld.findActor(params[3]);
				}
				// The linked actor from params[3] is ticked once so the camera can be recomputed
				// from its current state before input is released.
				if (anchor != null) {
					if (GameWorld.cameraFollow != null) {
						GameWorld.cameraFollow = null;
						GameWorld
								.setCameraMode(GameWorld.defaultCameraMode);
					}
					anchor.tick(false);
					GameWorld.updateCamera();
					GameWorld.setCamera(GameWorld.cameraX,
							GameWorld.cameraY);
					GameWorld.updateCamera();
				}
				// Drops any follow target so the default camera mode is back in use whether or not
				// a linked actor exists.
				if (GameWorld.cameraFollow != null) {
					GameWorld.cameraFollow = null;
					GameWorld.setCameraMode(
							GameWorld.defaultCameraMode);
				}
				// Releases the same lock id 4 taken in state 0.
				GameWorld.unlockInput(4);
				GameWorld.cameraReset = true;
			}
		} else {
			state = 0;
		}
	}

	private static boolean isStunned2() {
		return alertTimer > 0;
	}

	/**
	 * params[2] is a countdown that updateAttack lowers once per update.
	 */
	private boolean hasPendingTimer() {
		return params[2] > 0;
	}

	public static void tickCooldowns() {
		if (alertTimer > 0) {
			alertTimer--;
		}
		if (attackCooldown > 0) {
			attackCooldown--;
		}
	}

	/**
	 * Does nothing while grounded or while updateDialog returns true.
	 */
	private void updateAttack() {
		if (!isGrounded() && !updateDialog()) {
			if (params[2] > 0) {
				params[2]--;
			}
			boolean isAlerted = attackCooldown <= 0 ? true
					: false;
			if (isAlerted) {
				updateBounds(0);
				GameWorld.hero.updateBounds(1);
				if (isBlocked(this, GameWorld.hero)
						&& GameWorld.boxesOverlap(hitBox,
								GameWorld.hero.hurtBox)) {
					applyHit(GameWorld.hero, 300, 21, 0, 0,
							-1);
					attackCooldown = params[4];
				}
			}
			// The companion is tested only on every 32nd frame and ignores attackCooldown.
			if (GameWorld.companion != null && (GLLib.frameCounter % 32 == 0)) {
				updateBounds(0);
				GameWorld.companion.updateBounds(1);
				if (isBlocked(this, GameWorld.companion)
						&& GameWorld.boxesOverlap(hitBox,
								GameWorld.companion.hurtBox)) {
					GameWorld.companion.takeHit(300, 21, -1);
				}
			}
			// Stays -1 unless the actor is on screen along the axis its case checks.
			int blockRange = -1;
			toTilePos();
			// While on screen, limit how far the camera may scroll toward the blocked side
			if (params[3] > 0) {
				switch (params[3]) {
				// Bit 1 limits upward scrolling. For example, screenY 300 gives 60. The smallest
				// positive limit wins, and 0 means no limit is set yet.
				case 1:
					if (screenX < 0
							|| screenX > 320) {
						break;
					}
					blockRange = screenY
							- 240;
					if (GameWorld.scrollLimitUp == 0
							|| GameWorld.scrollLimitUp > blockRange) {
						GameWorld.scrollLimitUp = blockRange;
					}
					break;
				// blockRange is positive only while the actor is above the screen top.
				case 16:
					if (screenX < 0
							|| screenX > 320) {
						break;
					}
					blockRange = 0
							- screenY;
					if (GameWorld.scrollLimitDown == 0
							|| GameWorld.scrollLimitDown > blockRange) {
						GameWorld.scrollLimitDown = blockRange;
					}
					break;
				// blockRange is positive only while the actor is right of the 320-pixel width.
				case 64:
					if (screenY < 0
							|| screenY > 240) {
						break;
					}
					blockRange = screenX
							- 320;
					if (GameWorld.scrollLimitLeft == 0
							|| GameWorld.scrollLimitLeft > blockRange) {
						GameWorld.scrollLimitLeft = blockRange;
					}
					break;
				// blockRange is positive only while the actor is left of the screen.
				case 4:
					if (screenY < 0
							|| screenY > 240) {
						break;
					}
					blockRange = 0
							- screenX;
					if (GameWorld.scrollLimitRight == 0
							|| GameWorld.scrollLimitRight > blockRange) {
						GameWorld.scrollLimitRight = blockRange;
					}
					break;
				}
			}
			// The mask is replaced when it is unset or when hasBits matches params[3]; otherwise
			// the new bits are OR-ed in.
			if (blockRange > 0) {
				if (GameWorld.scrollLimitMask == 0
						|| hasBits(
								GameWorld.scrollLimitMask,
								params[3])) {
					GameWorld.scrollLimitMask = params[3];
				} else {
					GameWorld.scrollLimitMask |= params[3];
				}
			}
			int i, dir, x, y;
			Actor minion;
			// State 0 copies ownerId into params[5] and [6], then goes to 4. State 2 waits for
			// params[2] to reach 0. State 3 waits for the shared alertTimer. State 4 spawns.
			switch (state) {
			case 0:
				if (ownerId != -1) {
					params[5] = ownerId;
					params[6] = ownerId;
				}
				changeState(4);
				break;
			case 2:
				if (!hasPendingTimer()) {
					changeState(4);
				}
				break;
			case 3:
				if (!isStunned2()) {
					changeState(1);
				}
				break;
			case 4:
				if (!hasPendingTimer() && params[3] > 0
						&& !isStunned2()) {
					minion = null;
					// Spawn one actor for each direction bit still set in params[3]
					for (i = 0; params[3] >> i != 0; i++) {
						if ((params[3] >> i & 1) != 0) {
							x = 0;
							y = 0;
							dir = 0;
							boolean canSpawn = false;
							switch (i) {
							case 6:
								// The loop probes 67 pixels (17152 >> 8) to the left. If that tile
								// is free, the spawn goes 45 pixels (11520) left; otherwise it
								// goes at sideBound(6) with dir 0.
								if (canSpawn = isNotBlocked(GameWorld
										.tileAt(
												(posX - 17152) >> 8,
												posY >> 8))) {
									x = posX - 11520;
									y = posY;
									dir = 64;
								} else {
									x = sideBound(6);
									y = posY;
								}
								break;
							case 4:
								// Vertical cases probe 60 pixels (15360) away and spawn 40 pixels
								// (10240) away.
								if (canSpawn = isNotBlocked(GameWorld
										.tileAt(
												posX >> 8,
												(posY + 15360) >> 8))) {
									x = posX;
									y = posY + 10240;
									dir = 16;
								} else {
									x = posX;
									y = topBound(4);
								}
								break;
							case 2:
								if (canSpawn = isNotBlocked(GameWorld
										.tileAt(
												(posX + 17152) >> 8,
												posY >> 8))) {
									x = posX + 11520;
									y = posY;
									dir = 4;
								} else {
									x = sideBound(2);
									y = posY;
								}
								break;
							case 0:
								if (canSpawn = isNotBlocked(GameWorld
										.tileAt(
												posX >> 8,
												(posY - 15360) >> 8))) {
									x = posX;
									y = posY - 10240;
									dir = 1;
								} else {
									x = posX;
									y = topBound(0);
								}
								break;
							}
							// Builds a kind-11 actor from a short array; positions go through
							// fixedToInt and are truncated to short.
							minion = create(
									11,
									new short[] {
											11,
											-1,
											(short) GLLib
													.fixedToInt(x),
											(short) GLLib
													.fixedToInt(y),
											(short) params[0],
											(short) flags,
											(short) cooldown2,
											(short) params[1],
											(short) dir,
											(short) params[4],
											(short) params[5],
											(short) params[7] });
							if (minion != null) {
								// Only the first minion receives params[6]; after it, later ones
								// get -1.
								minion.params[6] = params[6];
								params[6] = -1;
								// A free cell starts the minion in state 2 with a random timer
								// around params[1]. A blocked cell starts it in state 1 and raises
								// this actor's cooldown2.
								if (canSpawn) {
									minion.changeState(2);
									minion.params[2] = GameWorld
											.randomInt(
													minion.params[1] - 2,
													minion.params[1] + 1);
								} else {
									cooldown2++;
									minion.changeState(1);
								}
							}
							// XOR with all ones is ~(1 << i), so i = 2 clears the value 4. Flag 4
							// is removed once no direction is left.
							params[3] &= (1 << i) ^ 0xffffffff;
							if (params[3] == 0) {
								removeFlags(4);
							}
						}
					}
					// Goes to state 1 only if a minion was made and the entity count is below 199.
					if (minion != null && GameWorld.entityCount < 199) {
						cooldown2++;
						changeState(1);
					}
					break;
				}
				break;
			}
		}
	}

	private boolean isOwnedByHero() {
		// Compares map references, not contents.
		return getMap() == GameWorld.maps[17];
	}

	/**
	 * Moves along an item chain. State 0 finds item params[5]. States 4 and 5 step toward it.
	 * States 6, 9 and 12 advance when their animation ends. States 7, 10 and 13 follow the curve.
	 * States 8, 11 and 14 continue to the item named by prevX. State 15 ends the level.
	 */
	private void updateMovement3() {
		if (!isGrounded() && !updateDialog()) {
			int tileCode;
			int delta;
			switch (state) {
			case 0:
				anchorPoint = findItemById(params[5]);
				if (anchorPoint != null) {
					anchorPoint.updateEffectiveCost();
					// 768 is 3.0 in 8-bit fixed point and is the default step size.
					params[3] = 768;
					setAction2(5);
				} else {
					setAction2(1);
				}
				break;
			case 1:
				if (anchorPoint != null) {
					setAction2(5);
				}
				break;
			case 3:
				if (sprite.isFinished()) {
					setAction2(nextState);
				}
				break;
			case 8:
			case 11:
			case 14:
				if (sprite.isFinished()) {
					setAction2(1);
					if (anchorPoint != null) {
						anchorPoint = findItemById(anchorPoint.prevX);
						if (anchorPoint != null) {
							anchorPoint.updateEffectiveCost();
						}
					}
				}
				break;
			case 6:
			case 9:
			case 12:
				if (sprite.isFinished()) {
					setAction2(state + 1);
				}
				break;
			case 15:
				if (sprite.isFinished()) {
					GameWorld.finishLevel();
				}
				break;
			case 4:
			case 5:
				tileCode = getTileCode();
				if (tileCode == 12) {
					addFlags(512);
					cooldown2 = 70;
				} else if (tileCode == 1) {
					removeFlags(512);
					cooldown2 = 20;
				}
				delta = params[3];
				if (anchorPoint != null) {
					delta = GLLib
							.intToFixed(anchorPoint.openSlot);
				}
				// A step of 768 or less picks action 4, so the default 768 gives 4; anything
				// larger picks 5.
				if (delta <= 768) {
					setAction2(4);
				} else {
					setAction2(5);
				}
				params[6] = useEquippedItem(delta,
						GLLib.frameTime);
				// Results 2 and 4 play the item's animation, result 1 stops, and any other result
				// re-aims.
				if (params[6] == 2 || params[6] == 4) {
					if (anchorPoint.closedSlot != -1) {
						params[2] = anchorPoint.closedSlot;
						playAnimation(
								anchorPoint.totalCost, -1,
								0);
					}
				} else if (params[6] == 1) {
					setAction2(1);
				} else {
					tileCode = anchorPoint.x;
					int targetY = anchorPoint.y;
					// The angle is computed in a reused variable; the action restarts only when
					// the angle changes, so the animation is not reset every frame.
					tileCode = angleBetween(tileCode
							- posX, targetY - posY);
					if (params[2] != tileCode) {
						params[2] = tileCode;
						setAction2(state);
					}
				}
				break;
			case 7:
			case 10:
			case 13:
				// Follow a curve through the three stored points, one step per frame
				if (fadeStep <= fadeSteps) {
					GLLib
							.bezierPoint(
									GameWorld
											.toScreenX(castDelay),
									GameWorld
											.toScreenY(burstLeft),
									GameWorld
											.toScreenX(bonusLevel),
									GameWorld
											.toScreenY(ceilingY),
									GameWorld
											.toScreenX(fadeX3),
									GameWorld
											.toScreenY(armourBonus),
									fadeStep
											* GLLib.bezierRange
											/ fadeSteps);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					fromTilePos();
					fadeStep++;
				} else {
					// Landing from state 7 sets flag 512 like tile 12, state 10 clears it like
					// tile 1, and state 13 leaves it unchanged.
					if (state == 7) {
						addFlags(512);
						cooldown2 = 70;
					} else if (state == 10) {
						removeFlags(512);
						cooldown2 = 20;
					}
					setAction2(state + 1);
				}
				break;
			}
		}
	}

	public static int nextId() {
		// Post-increment: the first call after resetIds returns 10000.
		int i = maxTicks;
		maxTicks++;
		return i;
	}

	public static void resetIds() {
		groupDepth = 0;
		// Ids of 10000 and above are the ones updateBehavior counts as active group actors.
		maxTicks = 10000;
	}

	private static int countAlive() {
		int count = 0;
		for (int i = 0; i < actorListCount; i++) {
			Actor actor = actorList[i];
			if (actor != null && !isInert(actor)) {
				count++;
			}
		}
		return count;
	}

	private static int weightedScore() {
		int sum = 0;
		for (int i = 0; i < costTable.length; i++) {
			sum += costTable[i] * GameTables.costWeights[i];
		}
		return sum;
	}

	private boolean isElite() {
		return params[15] >= 2;
	}

	/**
	 * Group controller. State 0 joins the group, calls saveCounter(2) and fires event params[12].
	 * State 2 places members. State 1 is a countdown. State 3 hands off and removes the
	 * controller.
	 */
	private void updateBehavior() {
		Actor hero;
		int tx, ty, dir;
		switch (state) {
		case 0:
			enterGroup(this);
			saveCounter(2);
			GameWorld.triggerEvent(params[12]);
			break;
		case 2:
			// Same test as countAlive() == 0, but it stops at the first live member.
			boolean noneQueued = true;
			for (int k = 0; k < actorListCount; k++) {
				Actor entry = actorList[k];
				if (entry != null && !isInert(entry)) {
					noneQueued = false;
					break;
				}
			}
			if (noneQueued) {
				if (params[2] <= 0) {
					saveCounter(3);
				} else {
					saveCounter(1);
				}
			} else {
				if (isElite()) {
					// Reads the controller's row, while the delay and the row advance use this
					// actor's params[16] and params[14]. Advancing past the last row keeps the
					// last row.
					int row = anchorActor.params[14];
					boolean hasActive = false;
					for (int k = 0; k < grid[row].length; k++) {
						Actor candidate = grid[row][k];
						if (candidate != null && !isInert(candidate)) {
							hasActive = true;
							break;
						}
					}
					// An emptied row waits a while before the next row is used
					if (!hasActive) {
						params[16]--;
						// Once params[16] drops below 0, the row advances and a 32-update delay is
						// reloaded; until then the method returns early and skips spawning.
						if (params[16] < 0) {
							row = params[14] + 1;
							if (row >= grid.length) {
								row = grid.length - 1;
							}
							params[16] = 32;
							params[14] = row;
						} else {
							return;
						}
					}
				}
				// Every fifth frame, counts active mobile actors with generated ids to compare
				// against the cap.
				if (GLLib.frameCounter % 5 == 0) {
					int cnt = 0;
					for (int i = 0; i < GameWorld.actorCount; i++) {
						Actor actor = GameWorld.actors[i];
						if (isMobileKind(actor.kind)
								&& !isInert(actor)
								&& !(actor.kind == 1 && actor
										.isModeFourReady())
								&& !actor.isGrounded()
								&& actor.ownerId >= 10000) {
							cnt++;
						}
					}
					boolean allowSpawn = false;
					if (anchorActor.isElite()) {
						int row = anchorActor.params[14];
						int total = 0;
						Actor[] queue = grid[row];
						for (int i = 0; i < queue.length; i++) {
							Actor candidate = queue[i];
							if (candidate != null && !isInert(candidate)) {
								total++;
							}
						}
						// Cap: live queue size, clamped to params[4]. Values 5 to 7 become 4 and
						// values above 8 become 5, so 6 gives 4, 10 gives 5 and 3 stays 3.
						int tc = GameWorld.clamp(total, 0,
								anchorActor.params[4]);
						if (tc > 4 && tc < 8) {
							tc = 4;
						} else if (tc > 8) {
							tc = 5;
						}
						allowSpawn = cnt < tc;
					} else {
						int tc = anchorActor.params[4];
						if (tc > 4 && tc < 8) {
							tc = 4;
						} else if (tc > 8) {
							tc = 5;
						}
						allowSpawn = cnt < tc;
					}
					if (allowSpawn) {
						// Takes the first live member that cannot act yet.
						Actor uninit_actor = null;
						if (anchorActor.isElite()) {
							int row = anchorActor.params[14];
							Actor[] queue = grid[row];
							for (int i = 0; i < queue.length; i++) {
								Actor candidate = queue[i];
								if (candidate != null && !isInert(candidate)
										&& !candidate.canAct()) {
									uninit_actor = candidate;
									break;
								}
							}
						} else {
							for (int i = 0; i < actorListCount; i++) {
								Actor candidate = actorList[i];
								if (candidate != null && !isInert(candidate)
										&& !candidate.canAct()) {
									uninit_actor = candidate;
									break;
								}
							}
						}
						if (uninit_actor != null) {
							// Uses spawn points unless the member is kind 1 and mode-five ready
							// and the hero is not busy; in that case it is placed beside the hero.
							if (uninit_actor.kind != 1
									|| !uninit_actor.isModeFiveReady()
									|| GameWorld.hero.isBusy()) {
								hero = GameWorld.hero;
								// Candidates are type-3 items whose startCost equals the
								// controller's ownerId; kind 22 also accepts cost-1 items that
								// carry a track.
								GameWorld.resetCandidates(itemCount);
								for (int i = 0; i < itemCount; i++) {
									Item entry = items[i];
									if (entry != null
											&& entry.type == 3 && entry.startCost == anchorActor.ownerId) {
										if ((uninit_actor.kind == 1 && !uninit_actor
												.isModeFiveReady()
												|| entry.heuristicCost <= 0)
												&& (entry.heuristicCost > 0
														|| !testFlag(
																entry.x,
																entry.y))
												&& entry.cost == 0) {
											GameWorld
													.addCandidate(entry);
										}
										if (uninit_actor.kind == 22
												&& entry.cost == 1
												&& entry.heuristicCost > 0) {
											GameWorld
													.addCandidate(entry);
										}
									}
								}
								// Sort the spawn points by distance to the hero
								dir = GameWorld.candidateCount();
								for (int i = 0; i < dir - 1; i++) {
									for (int l = i + 1; l < dir; l++) {
										Item entry = (Item) GameWorld.candidates[i];
										Item entry_l = (Item) GameWorld.candidates[l];
										if (GameWorld.distance(
												entry.x,
												entry.y,
												hero.posX,
												hero.posY) > GameWorld.distance(
												entry_l.x,
												entry_l.y,
												hero.posX,
												hero.posY)) {
											GameWorld
													.swapCandidates(i, l);
										}
									}
								}
								// params[13] selects by distance rank, so 0 takes the nearest
								// point.
								GameWorld.candidateIndex = GameWorld
										.clamp(
												anchorActor.params[13],
												0,
												GameWorld.candidateCount());
								Item item = (Item) GameWorld
										.selectedCandidate();
								if (item != null) {
									// Points carrying a track need canUseTrack; if it refuses,
									// nothing spawns this round.
									if (item.heuristicCost > 0
											&& (uninit_actor.kind == 1 || uninit_actor.kind == 22)) {
										if (ScriptTrack
												.canUseTrack(
														item.heuristicCost,
														uninit_actor.ownerId)) {
											uninit_actor.posX = item.x;
											uninit_actor.posY = item.y;
											if (uninit_actor.kind == 1) {
												uninit_actor.params[6] = item.heuristicCost;
											} else {
												uninit_actor.params[10] = item.heuristicCost;
											}
											uninit_actor
													.spawn();
											chainCount = 64;
										}
									} else {
										uninit_actor.posX = item.x;
										uninit_actor.posY = item.y;
										if (uninit_actor
												.getTileCode() == 12) {
											uninit_actor
													.addFlags(512);
											uninit_actor.cooldown2 = 70;
										}
										uninit_actor.spawn();
										chainCount = 64;
									}
									// A spawned member gets a target owner, or -1 counted in
									// targetOverflowCount once the target limit is reached.
									if (uninit_actor.canAct()) {
										Actor anchor = GameWorld
												.findTargetFor(
														uninit_actor);
										if (anchor != null) {
											if (GameWorld.isTargetLimitReached()) {
												GameWorld.targetOverflowCount++;
												setStatForKind(
														uninit_actor,
														-1);
											} else {
												setStatForKind(
														uninit_actor,
														anchor.ownerId);
											}
										}
									}
								}
							} else {
								// Place the actor next to the hero on the hero's tile type
								hero = GameWorld.hero;
								boolean placed;
								if (hero != null) {
									int tile = GameWorld.tileAt(hero.posX >> 8,
											hero.posY >> 8);
									// Tile codes 0 and 2 under the hero skip the neighbour search.
									if (tile == 2 || tile == 0) {
										placed = false;
									} else {
										if (uninit_actor.isModeFiveReady()) {
											int start = GameWorld.randomInt(0, 7);
											ty = 0;
											tx = 0;
											dir = start;
											// Try the eight cells around the hero, beginning at a random one
											do {
												switch (dir) {
												case 0:
													tx = hero.posX;
													ty = hero.posY - 10240;
													break;
												case 1:
													tx = hero.posX + 10240;
													ty = hero.posY - 10240;
													break;
												case 2:
													tx = hero.posX + 10240;
													ty = hero.posY;
													break;
												case 3:
													tx = hero.posX + 10240;
													ty = hero.posY + 10240;
													break;
												case 4:
													tx = hero.posX;
													ty = hero.posY + 10240;
													break;
												case 5:
													tx = hero.posX - 10240;
													ty = hero.posY + 10240;
													break;
												case 6:
													tx = hero.posX - 10240;
													ty = hero.posY;
													break;
												case 7:
													tx = hero.posX - 10240;
													ty = hero.posY - 10240;
													break;
												}
												if (tile == GameWorld.tileAt(tx >> 8,
														ty >> 8)) {
													uninit_actor.posX = tx;
													uninit_actor.posY = ty;
													break;
												}
												// Zeroing on each miss makes (0,0) the not-found
												// marker read below.
												uninit_actor.posX = 0;
												uninit_actor.posY = 0;
												if (++dir > 7) {
													dir = 0;
												}
											} while (dir != start);
										}
										if (uninit_actor.posX != 0
												|| uninit_actor.posY != 0) {
											uninit_actor.cooldown2 = hero.cooldown2;
											if (hero.hasFlags(512)) {
												uninit_actor.addFlags(512);
											}
											placed = true;
										} else {
											placed = false;
										}
									}
								} else {
									placed = false;
								}
								// Fallback: the member takes the hero's exact position, cooldown2
								// and flag 512.
								if (!placed) {
									uninit_actor.cooldown2 = GameWorld.hero.cooldown2;
									uninit_actor.posX = GameWorld.hero.posX;
									uninit_actor.posY = GameWorld.hero.posY;
									if (GameWorld.hero.hasFlags(512)) {
										uninit_actor.addFlags(512);
									}
								}
								uninit_actor.spawn();
								chainCount = 64;
							}
						}
					}
				}
			}
			break;
		case 1:
			// For example, params[5] 1 with params[6] 30 reaches 0, reloads 30 and adds params[1]
			// to params[0].
			params[5]--;
			if (params[5] <= 0) {
				params[5] = params[6];
				params[0] += params[1];
				saveCounter(0);
			}
			break;
		case 3:
			// A negative params[8] skips the transfer, but the shared controller is still cleared
			// and this actor removed.
			if (params[8] >= 0) {
				transferTo(params[8], false);
			}
			anchorActor = null;
			markRemoved();
			break;
	}
	}
}
