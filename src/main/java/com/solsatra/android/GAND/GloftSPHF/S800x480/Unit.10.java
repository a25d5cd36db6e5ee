/*
 * Runs a game unit's per-frame behaviour through several update routines. Each routine switches on
 * the integer state field and reads and writes slots of the params array. runStateMachine2 drives
 * a move, attack and fire cycle that can spawn kind-20 companions. updateAi picks targets within a
 * fixed radius and fires at them. updateDocked and updateCapturing react to the player standing
 * inside the unit's bounds and pressing or holding keys. Waypoints come from the shared static
 * nodeSlots table, where linked entries are followed through parentX or parentY, and the static
 * cooldown, hitFlag and activeCount2 are shared by every unit.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
	/**
	 * Current state id read by the switch statements in runStateMachine2 and updateAi; it changes
	 * only through setState or setState8 calls in this code.
	 */
	int state;
	int kind;
	int posX;
	int posY;
    int screenX;
    int screenY;
    int flags;
    /**
     * Per-unit parameter slots whose meaning depends on the routine reading them; for example
     * params[1] is a direction (0, 2, 4 or 6) in runStateMachine2 but an animation id in
     * updateDocked.
     */
    int[] params;
    int[] bounds2;
    int[] attackMask;
    int[] allyIds;
    /**
     * Shared by all units because it is static; hasCooldown treats only positive values as active.
     */
    static int cooldown;
	int groupId;
	int[] bounds = new int[4];
    /**
     * Shared waypoint table; only the first nodeCount entries are scanned, and null entries inside
     * that range are skipped.
     */
    public static PathNode[] nodeSlots = new PathNode[1000];
    public static int nodeCount = 0;
    private static int hitFlag;
    /**
     * Shared count of units running a move cycle; parked units in state 9 may only resume while it
     * is zero, and each resume claims it by incrementing.
     */
    public static int activeCount2;
    /**
     * Waypoint picked by chooseTarget or looked up by id in updateCapturing; its closedIndex
     * records which link chain reached it (1 for parentX, 2 for parentY).
     */
    PathNode targetPoint;
    Unit target;
    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;
    ScriptTrack effect3;
    Unit attachment;
    Unit spotter;
    Unit leader2;

	/**
	 * Takes the cover value for params[5] and halves it with a right shift during certain
	 * objective or escort phases, so 9 becomes 4.
	 */
	private int getMoveSpeed() {
		int i = 0;
		i = getCoverValue(this, params[5], 1);
		if (GameWorld.getLevelType(GameWorld.currentLevel) == 0 && (GameWorld.isObjectiveStarted() || GameWorld.isObjectiveActive() || GameWorld.isObjectiveActive()) || GameWorld.getLevelType(GameWorld.currentLevel) == 1 && (GameWorld.isEscortStarted() || GameWorld.isEscortActive())) {
			return i >> 1;
		}
		return i;
	}

    /**
     * Returns true at once when params[14] is positive and the unit is not evasive. Otherwise,
     * with no active shared cooldown or while evasive, the unit chases only if its position
     * matches the mask and no obstacle lies between it and target. With a cooldown running, it
     * chases unless the world disables or blocks chasing, and then only the mask check decides.
     */
    private boolean shouldChase() {
		Unit unit = this.target;
		boolean z = params[14] > 0;
		if (!z || isEvasive()) {
		    if (!hasCooldown() || isEvasive()) {
		        if (!matchesMask(posX, posY) || hasObstacleBetween(posX, posY, unit.posX, unit.posY, 0)) {
		            return false;
		        }
		    } else if (GameWorld.isChaseDisabled() || GameWorld.isChaseBlocked()) {
		        return matchesMask(posX, posY);
		    }
		}
		return true;
	}

    private boolean hasBuff() {
		return params[24] > 0;
	}

    /**
     * Only the listed level types qualify. The reachability test starts from the target's
     * position, not from this unit's.
     */
    private boolean isNearPickup() {
		if (!((GameWorld.getLevelType(GameWorld.currentLevel) == 0 
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 6
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 7
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 2
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 4
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 5
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 10
		|| GameWorld.getLevelType(GameWorld.currentLevel) == 8))) {
		    return false;
		}
		for (int i = 0; i < nodeCount; i++) {
		    PathNode PathNode = nodeSlots[i];
		    if (PathNode != null && PathNode.type == 2 && target.hasClearPath(target.posX,
		    																  target.posY,
		    																  PathNode.x, 
		    																  PathNode.y)) {
		        return true;
		    }
		}
		return false;
	}

    private boolean isReady() {
		return !isLocked2() && params[8] == 2;
	}

    /**
     * Compares params[2] against quarters of params[4], lowers params[19] to 75, 50, 25 or 0, and
     * returns the stage index 0 to 3, or -1 when no new threshold is crossed. Only one stage is
     * reported per call. With params[4]=100, params[2]=20 and params[19]=100, the first call sets
     * 75 and returns 0, and the next two calls return 1 and 2.
     */
    private int updateDamageLevel() {
		int i = params[2];
		int i2 = -1;
		if (i < (params[4] * 3) / 4 && params[19] > 75) {
		    params[19] = 75;
		    i2 = 0;
		} else if (i < (params[4] * 2) / 4 && params[19] > 50) {
		    params[19] = 50;
		    i2 = 1;
		} else if (i < (params[4] * 1) / 4 && params[19] > 25) {
		    params[19] = 25;
		    i2 = 2;
		} else if (i <= 0 && params[19] > 0) {
		    params[19] = 0;
		    i2 = 3;
		}
		return i2;
	}

    /**
     * Picks targetPoint in three passes. The first takes a node linked from a type-6 node that the
     * target can see. The second finds the nearest candidate node visible from the target. The
     * third walks that node's parentX and parentY chains until this unit has a clear path, then
     * keeps the chain with the shorter walk. If the second pass finds nothing, targetPoint is left
     * unchanged.
     */
    private void chooseTarget() {
		int bestId = -1;
		int bestDist = 0;
		PathNode PathNode = null;
		PathNode PathNode2 = null;
		PathNode PathNode3 = null;
		for (int i2 = 0; i2 < nodeCount; i2++) {
		    PathNode = nodeSlots[i2];
		    if (PathNode != null && PathNode.type == 6 && target.hasClearPath(target.posX,
		    																  target.posY,
		    																  PathNode.x,
		    																  PathNode.y)) {
		        // parentX takes priority; when it is set but not directly reachable, parentY is
		        // not tried for this node and the scan moves on.
		        if (PathNode.parentX != -1) {
		            PathNode2 = findItemById(PathNode.parentX);
		            if (hasClearPath(posX, posY, PathNode2.x, PathNode2.y)) {
		                PathNode2.closedIndex = 1;
		                targetPoint = PathNode2;
		                return;
		            }
		        } else if (PathNode.parentY != -1) {
		            PathNode3 = findItemById(PathNode.parentY);
		            if (hasClearPath(posX, posY, PathNode3.x, PathNode3.y)) {
		                PathNode3.closedIndex = 2;
		                targetPoint = PathNode3;
		                return;
		            }
		        }
		    }
		}
		for (int i3 = 0; i3 < nodeCount; i3++) {
		    PathNode = nodeSlots[i3];
		    if (PathNode != null) {
		        // Level type 6 with an active objective looks for type-5 nodes; every other case
		        // looks for type-2 nodes.
		        if (GameWorld.getLevelType(GameWorld.currentLevel) != 6 || !GameWorld.isObjectiveActive()) {
		            if (PathNode.type != 2) {
		                continue;
		            }
		        } else if (PathNode.type != 5) {
		            continue;
		        }
		        if (target.hasClearPath(target.posX,
		        						target.posY,
		        						PathNode.x,
		        						PathNode.y)) {
		            // a best distance of 0 counts as "nothing chosen yet"
		            if (bestDist == 0) {
		                bestDist = GameWorld.distance(target.posX,
		                					   target.posY,
		                					   PathNode.x,
		                					   PathNode.y);
		                bestId = i3;
		                PathNode2 = PathNode;
		            } else {
		                int dist = GameWorld.distance(target.posX,
		                					   target.posY,
		                					   PathNode.x,
		                					   PathNode.y);
		                if (dist < bestDist) {
		                    bestDist = dist;
		                    bestId = i3;
		                    PathNode2 = PathNode;
		                }
		            }
		        }
		    }
		}
		if (bestId != -1) {
		    // -1 marks the nearest node itself before either chain is walked; the chain that wins
		    // later overwrites it with 1 or 2.
		    PathNode2.closedIndex = -1;
		    PathNode3 = PathNode2;
		    // Sum of the hop distances along the parentX chain until this unit can see a node; -1
		    // when the chain ends first. If the nearest node is already visible, the sum stays 0.
		    int dist1 = 0;
		    while (!hasClearPath(posX,
		    					 posY,
		    					 PathNode3.x,
		    					 PathNode3.y)) {
		        int oldX = PathNode3.x;
		        int oldY = PathNode3.y;
		        PathNode3 = findItemById(PathNode3.parentX);
		        if (PathNode3 != null) {
		            dist1 += GameWorld.distance(oldX, oldY, PathNode3.x, PathNode3.y);
		        } else {
		            dist1 = -1;
		            break;
		        }
		    }
		    PathNode PathNode4 = PathNode2;
		    int dist2 = 0;
		    while (!hasClearPath(posX, posY, PathNode4.x, PathNode4.y)) {
		        int oldX = PathNode4.x;
		        int oldY = PathNode4.y;
		        PathNode4 = findItemById(PathNode4.parentY);
		        if (PathNode4 != null) {
		            dist2 += GameWorld.distance(oldX, oldY, PathNode4.x, PathNode4.y);
		        } else {
		            dist2 = -1;
		            break;
		        }
		    }
		    // Ties favour the parentX chain, since only a strictly larger dist1 selects the
		    // parentY result. With dist1=300 and dist2=200, PathNode4 wins and gets closedIndex 2.
		    if (dist1 == -1 && dist2 == -1) {
		        targetPoint = null;
		    } else if (dist1 != -1 && dist2 == -1) {
		        PathNode3.closedIndex = 1;
		        targetPoint = PathNode3;
		    } else if (dist1 == -1 && dist2 != -1 || dist1 > dist2) {
		        PathNode4.closedIndex = 2;
		        targetPoint = PathNode4;
		    } else {
		        PathNode3.closedIndex = 1;
		        targetPoint = PathNode3;
		    }
		}
	}

	/**
	 * Pixel distances to the player come from rounding fixed-point differences. The unit counts as
	 * out of range when the player lacks flag 512, or when either axis exceeds its limit for the
	 * facing. Directions 0 and 4 allow 360 vertically and 720 horizontally, and 2 and 6 swap
	 * these. For example, facing 0 with a vertical gap of 400 is out of range.
	 */
	private boolean isOutOfRange() {
		boolean z = false;
		int i = GLLib.roundFixed(GLLib.absValue(posX - GameWorld.player.posX));
		int i2 = GLLib.roundFixed(GLLib.absValue(posY - GameWorld.player.posY));
		if (!GameWorld.player.hasFlag(512)) {
		    z = true;
		}
		switch (params[1]) {
		    case 0:
		    case 4:
		        z |= i2 > 360 || i > 720;
		        break;
		    case 2:
		    case 6:
		        z |= i > 360 || i2 > 720;
		        break;
		}
		return z;
	}

    /**
     * params[3] selects the unit variant; kinds 0 to 3 take different start states, spawn rules
     * and projectile types in the update routines.
     */
    private boolean isKindZero() {
		return params[3] == 0;
	}

    private boolean isKindOne() {
		return params[3] == 1;
	}

    private boolean isKindTwo() {
		return params[3] == 2;
	}

    private boolean isKindThree() {
		return params[3] == 3;
	}

	/**
	 * Hits everything whose rectangle overlaps this unit's freshly computed attackMask: the
	 * player, then the ally, then other units of a target kind or kind 19. Nothing happens while
	 * the mask is empty.
	 */
	private void attackNearby2() {
		updateRect(0);
		if (!GameWorld.isEmptyRect(attackMask)) {
		    if (isKindOne() || isKindThree()) {
		        // This return leaves the whole method, so for kinds 1 and 3 a hidden player also
		        // shields the ally and other units for this frame.
		        if (GameWorld.player.isHidden()) {
		            return;
		        }
		    }
		    GameWorld.player.updateRect(0);
		    if (canInteract(this, GameWorld.player)) {
		        if (GameWorld.rectsOverlap(attackMask, GameWorld.player.attackMask)) {
		            if (isKindTwo()) {
		                issueOrder(GameWorld.player, 1000, 24, 0, 0, -1);
		            } else {
		                issueOrder(GameWorld.player, 9999, 24, 0, 0, -1);
		            }
		            // The player gets flag 16 only when not invincible and params[4] has reached
		            // zero or below.
		            if (!GameWorld.invincible && GameWorld.player.params[4] <= 0) {
		                GameWorld.player.addFlags(16);
		            }
		            if (GameWorld.player.isBusy()) {
		                GameWorld.player.setBusy(false);
		            }
		        }
		    }
		    if (GameWorld.ally != null) {
		        GameWorld.ally.updateRect(1);
		        if (canInteract(this, GameWorld.ally)) {
		            // The ally is tested against bounds2, which updateRect(1) fills, rather than
		            // against its attackMask.
		            if (GameWorld.rectsOverlap(attackMask, GameWorld.ally.bounds2)) {
		                GameWorld.ally.takeHit(9999, 17, -1);
		                GameWorld.ally.addFlags(16);
		                GameWorld.onAllyHit();
		            }
		        }
		    }
		    for (int i = 0; i < GameWorld.unitCount; i++) {
		        Unit unit = GameWorld.units[i];
		        if (unit != null && unit != this) {
		            if (isTargetKind(unit.kind) || unit.kind == 19) {
		                if (!isDepleted(unit)) {
		                    unit.updateRect(0);
		                    if (!GameWorld.isEmptyRect(unit.attackMask)) {
		                        if (GameWorld.rectsOverlap(attackMask, unit.attackMask)) {
		                            if (canInteract(this, unit)) {
		                                // A kind-19 unit with params[0]==56 and params[1]==45
		                                // drains this unit instead of being hit. Each contact
		                                // removes a fifth of params[9] from params[8], so five
		                                // contacts empty a value equal to params[9]. It also sets
		                                // params[10], which runStateMachine2 counts down.
		                                if (unit.kind == 19 && unit.params[0] == 56 && unit.params[1] == 45) {
		                                    GameWorld.playSound(29);
		                                    params[8] -= params[9] / 5;
		                                    params[10] = 32;
		                                    if (params[8] <= 0) {
		                                        // In states 1 and 2 the removal is deferred:
		                                        // params[5]=2 makes state 3 destroy the unit after
		                                        // its current move.
		                                        if (state == 1 || state == 2) {
		                                            params[5] = 2;
		                                        } else if (state == 3) {
		                                            setState(7);
		                                        }
		                                    }
		                                    unit.destroy();
		                                    startBuild(posX, posY, -1, true, true, false, 2);
		                                } else {
		                                    interactTimed(unit, 9999, 24, 0, 0, -1, false);
		                                    unit.addFlags(16);
		                                }
		                            }
		                        }
		                    }
		                }
		            }
		        }
		    }
		}
	}

	/**
	 * Advances the unit by one frame. A frozen unit, or one whose updatePath returns true, skips
	 * the whole frame, including the rectangle refresh at the end.
	 */
	private void runStateMachine2() {
	    if (isFrozen()) {
	        return;
	    }
	    if (updatePath()) {
	        return;
	    }
	    unsyncChild();
	    saveScreenPos();
	    boolean b = false;
	    int i3 = -1;
	    int i4 = -1;
	    // track how far the unit is outside the screen on its side
	    switch (params[1]) {
	        case 0: {
	            if (screenX >= 0 && screenX <= 800) {
	                // Distance beyond the screen edge is positive only when the unit is past that
	                // edge. A stored value of 0 means nothing has been recorded yet, so the first
	                // value is kept and smaller ones replace it. For example, screenY 530 gives
	                // 50.
	                i3 = screenY - 480;
	                if (GameWorld.offscreenBelow == 0 || GameWorld.offscreenBelow > i3) {
	                    GameWorld.offscreenBelow = i3;
	                }
	            }
	            break;
	        }
	        case 2: {
	            if (screenY >= 0 && screenY <= 480) {
	                i3 = 0 - screenX;
	                if (GameWorld.offscreenLeft == 0 || GameWorld.offscreenLeft > i3) {
	                    GameWorld.offscreenLeft = i3;
	                }
	            }
	            break;
	        }
	        case 4: {
	            if (screenX >= 0 && screenX <= 800) {
	                i3 = 0 - screenY;
	                if (GameWorld.offscreenAbove == 0 || GameWorld.offscreenAbove > i3) {
	                    GameWorld.offscreenAbove = i3;
	                }
	            }
	            break;
	        }
	        case 6: {
	            if (screenY >= 0 && screenY <= 480) {
	                i3 = screenX - 800;
	                if (GameWorld.offscreenRight == 0 || GameWorld.offscreenRight > i3) {
	                    GameWorld.offscreenRight = i3;
	                }
	            }
	            break;
	        }
	    }
	    // One bit per direction: 1, 4, 16 and 64.
	    switch (params[1]) {
	        case 0: {
	            i4 = 1;
	            break;
	        }
	        case 2: {
	            i4 = 4;
	            break;
	        }
	        case 4: {
	            i4 = 16;
	            break;
	        }
	        case 6: {
	            i4 = 64;
	            break;
	        }
	    }
	    // An empty mask, or one that already holds this bit, is reset to just this bit; otherwise
	    // the bit is added. A mask of 1 plus bit 4 gives 5, and a later bit 1 resets it to 1.
	    if (i3 > 0) {
	        if (GameWorld.offscreenMask == 0 || hasBit(GameWorld.offscreenMask, i4)) {
	            GameWorld.offscreenMask = i4;
	        } else {
	            GameWorld.offscreenMask |= i4;
	        }
	    }
	    // Frame countdowns that stop at zero. params[4] is the 32-frame reload set in state 4, and
	    // params[10] is set in attackNearby2.
	    if (params[4] > 0) {
	        --params[4];
	    }
	    if (params[7] > 0) {
	        --params[7];
	    }
	    if (params[10] > 0) {
	        --params[10];
	    }
	    int id = state;
	    switch (id) {
	        case 0: {
	            // Kind 1 starts 25600 fixed-point units above the player; states 10 to 12 then
	            // repeat that drop.
	            if (isKindOne()) {
	                posX = GameWorld.player.posX;
	                posY = GameWorld.player.posY - 25600;
	                setState(10);
	            } else if (isKindTwo()) {
	                setState(13);
	            } else if (isKindThree()) {
	                setState(9);
	            } else {
	                setState(1);
	            }
	            // A positive params[2] is used as a track id and then set to -1, which marks it as
	            // used.
	            if (params[2] > 0) {
	                effect3 = new ScriptTrack();
	                effect3.startTrack(ScriptTrack.indexOfTrack(params[2]));
	                effect3.resume();
	                params[2] = -1;
	                updatePath();
	            }
	            break;
	        }
	        case 1: {
	            attackNearby2();
	            if (sprite.isFinished()) {
	                if (!isKindTwo()) {
	                    // params[6]==0 means no companion exists yet. Setting params[6] to -1
	                    // after a successful create keeps this unit to one companion.
	                    if (params[6] == 0) {
	                    	// Ten-entry descriptor for the kind-20 companion; entry 7 copies this
	                    	// unit's direction so the companion faces the same way.
	                    	short[] array = new short[10];
	                    	array[0] = 20;
	                    	array[1] = -1;
	                    	array[2] = (short) GLLib.roundFixed(0);
                            array[3] = (short) GLLib.roundFixed(0);
                            array[4] = 0;
                            array[8] = 0;
                            array[6] = 20;
                            array[5] = 0;
                            array[9] = 0;
                            array[7] = (short) params[1];
                            Unit u2 = create(20, array);
	                        if (u2 != null) {
	                        	activeCount2++;
	                        	u2.params[6] = groupId;
	                            u2.addFlags(4);
	                            params[6] = -1;
	                            int x = 0;
	                            int y = 0;
	                            // The companion is placed ahead by direction. Facing 2 puts it
	                            // 64000 to the right at the same height, and facing 0 puts it
	                            // 57600 up and 32000 right.
	                            switch (params[1]) {
	                                case 0: {
	                                    b = true;
	                                    u2.setHighlighted(b);
	                                    x = posX;
	                                    y = posY - 57600;
	                                    x += 32000;
	                                    break;
	                                }
	                                case 2: {
	                                    b = false;
	                                    u2.setHighlighted(b);
	                                    y = posY;
	                                    x = posX + 64000;
	                                    break;
	                                }
	                                case 4: {
	                                    b = true;
	                                    u2.setHighlighted(b);
	                                    x = posX;
	                                    y = posY + 57600;
	                                    x += 32000;
	                                    break;
	                                }
	                                case 6: {
	                                    b = false;
	                                    u2.setHighlighted(b);
	                                    y = posY;
	                                    x = posX - 64000;
	                                    break;
	                                }
	                            }
	                            u2.posX = x;
	                            u2.posY = y;
	                            // A companion already within screen distance goes straight to
	                            // state 8 and then to firing. Setting this unit's params[5] to 1
	                            // makes it park in state 9 after its current move.
	                            if (u2.isWithinScreenDistance()) {
	                            	params[5] = 1;
	                                u2.setState(8);
	                            } else {
	                                u2.setState(1);
	                            }
	                        }
	                    } else {
	                        Unit u3 = findKindTwentyByGroup(params[6]);
	                        if (u3 != null && u3.state == 9) {
	                            u3.setState(1);
	                        }
	                    }
	                }
	                setState(2);
	            }
	            break;
	        }
	        case 2: {
	            attackNearby2();
	            if (sprite.isFinished()) {	// if animation playback completed
	                setState(3);
	            }
	            break;
	        }
	        case 3: {
	            attackNearby2();
	            if (sprite.isFinished()) {
	                if (isKindTwo()) {
	                    if (params[5] == 2) {
	                        destroy();
	                    } else {
	                        setState(9);
	                    }
	                } else {
	                    // Each 1-2-3 cycle moves the unit one step along its direction: 115200
	                    // vertically or 128000 horizontally.
	                    switch (params[1]) {
	                        case 0: {
	                            posY -= 115200;
	                            break;
	                        }
	                        case 2: {
	                            posX += 128000;
	                            break;
	                        }
	                        case 4: {
	                            posY += 115200;
	                            break;
	                        }
	                        case 6: {
	                            posX -= 128000;
	                            break;
	                        }
	                    }
	                    if (params[5] == 1) {
	                        setState(9);
	                    } else if (params[5] == 2) {
	                        destroy();
	                        --activeCount2;
	                    } else if (isWithinScreenDistance()) {
	                        Unit leader = findKindTwentyByGroup(params[6]);
	                        if (leader != null) {
	                            leader.params[5] = 1;
	                        }
	                        setState(8);
	                    } else {
	                        setState(1);
	                    }
	                }
	            }
	            break;
	        }
	        case 4: {
	            updateRect(2);
	            // The projectile is fired when the animation reaches row 6, and the projectile
	            // keeps a back reference to this unit in leader2.
	            if (getRow() == 6) {
	                GameWorld.playSound(60);
	                Unit projectile = GameWorld.spawnProjectile(7, getRange(), allyIds[0], allyIds[1], getDisplayHeading(), posX, posY, false, 0, this.flags | 0x200, GameWorld.player);
	                if (projectile != null) {
	                    projectile.leader2 = this;
	                }
	            }
	            if (sprite.isFinished()) {
	                params[4] = 32;
	                setState(6);
	            }
	            break;
	        }
	        case 5: {
	            if (isOutOfRange()) {
	                setState(1);
	            } else {
	                setState(4);
	            }
	            break;
	        }
	        case 6: {
	            // State 6 waits out the params[4] reload; leaving range at any point returns the
	            // unit to its move loop.
	            if (isOutOfRange()) {
	                if (posX > GameWorld.player.posX) {
	                    setHighlighted(false);
	                }
	                setState(1);
	            } else if (params[4] <= 0) {
	                setState(5);
	            }
	            break;
	        }
	        case 7: {
	            if (sprite.isFinished()) {
	                destroy();
	                // Only kind 0 gives back its claim on activeCount2 here.
	                if (isKindZero()) {
	                    --activeCount2;
	                }
	            }
	            break;
	        }
	        case 8: {
	            if (sprite.isFinished()) {
	                setState(4);
	            }
	            break;
	        }
	        case 9: {
	            // Kinds 2 and 3 stay parked for good. Other kinds resume only while activeCount2
	            // is zero, and incrementing it at once keeps any other parked unit updated later
	            // in the same frame waiting.
	            if (!isKindTwo() && !isKindThree() && activeCount2 == 0) {
	                ++activeCount2;
	                setState(1);
	            }
	            break;
	        }
	        case 10: {
	            // Hits are dealt from animation row 7 onward, and the sound plays only while the
	            // row equals 7.
	            if (getRow() >= 7) {
	                if (getRow() == 7) {
	                    GameWorld.playSound(27);
	                }
	                attackNearby2();
	            }
	            if (sprite.isFinished()) {
	                setState(11);
	            }
	            break;
	        }
	        case 11: {
	            if (sprite.isFinished()) {
	                if (isKindThree()) {
	                    setState(9);
	                } else {
	                    // Kind 3 parks after the drop; other kinds set params[7] to 10 and either
	                    // leave (params[5]==3) or drop again from above the player.
	                    params[7] = 10;
	                    if (params[5] == 3) {
	                        destroy();
	                    } else {
	                        setState(12);
	                    }
	                }
	            }
	            break;
	        }
	        case 12: {
	            posX = GameWorld.player.posX;
	            posY = GameWorld.player.posY - 25600;
	            setState(10);
	            break;
	        }
	        case 13: {
	            // The child appears 30720 units above the unit while the screen shakes for the
	            // length of the animation.
	            if (spawnChild2(201, posX, posY - 30720)) {
	                syncChild();
	            }
	            GameWorld.shakeScreen(8, 8, 4);
	            if (sprite.isFinished()) {
	                setState(1);
	            }
	            break;
	        }
	    }
	    // The rectangle is rebuilt after the state change so the registered hit rectangle matches
	    // this frame's final animation and position.
	    updateRect(0);
	    GameWorld.addHitRect(attackMask);
	    finishUpdate();
	}

	/**
	 * While the player can interact and stands inside bounds, key bit params[6] toggles the
	 * animation between params[0] and params[1] and optionally starts track params[7]. The move id
	 * is params[6]+111, aimed at the player's next position (position plus velocity). When the
	 * player is not inside, the child is unsynced.
	 */
	private void updateDocked() {
	    if (canInteract(this, GameWorld.player) && GameWorld.containsPoint(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
	        int n = GameWorld.getKeyMask(1 << params[6]);
	        moveAndStop(params[6] + 111, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1] + GameWorld.player.velY);
	        if (attachment != null) {
	            attachment.addFlags(8192);
	        }
	        if (GameWorld.isKeyPressed(n)) {
	            if (getColumn() == params[0]) {
	                setAnimation(params[1], -1);
	            } else {
	                setAnimation(params[0], -1);
	            }
	            if (params[7] > 0) {
	                effect3 = new ScriptTrack();
	                effect3.startTrack(ScriptTrack.indexOfTrack(params[7]));
	                effect3.resume();
	                updatePath();
	            }
	            GameWorld.resetKeys();
	            GameWorld.playSound(14);
	        }
	    } else {
	        unsyncChild();
	    }
	}

    /**
     * Tests only the value 1 of the shared static hitFlag.
     */
    public static boolean isModeActive() {
		return hitFlag == 1;
	}

    public static void resetCooldown() {
		cooldown = 0;
	}

	private static boolean hasCooldown() {
		return cooldown > 0;
	}

    public static void tickCooldown2() {
		if (hasCooldown() && cooldown < 0) {
		    cooldown = 0;
		}
	}

	private boolean isKindOneCheck() {
		return params[3] == 1;
	}

    private boolean isKindTwoCheck() {
		return params[3] == 2;
	}

	private boolean isKindThreeCheck() {
		return params[3] == 3;
	}

    /**
     * Bits 1, 2 and 4 of params[9] are read as option flags; updateAi uses bit 1 to switch from
     * watching the player to scanning other units.
     */
    private boolean hasFlagOne() {
		return hasBit(params[9], 1);
	}

    private boolean hasFlagTwo() {
	    return hasBit(params[9], 2);
	}

    private boolean hasFlagFour() {
	    return hasBit(params[9], 4);
	}

    /**
     * Chooses the state animation by kind: kinds 0 and 1 go through setRangeTarget, and kinds 2
     * and 3 set a fixed animation.
     */
    private void playStateAnim() {
	    switch (params[3]) {
	        case 0: {
	            setRangeTarget(5, -1, 0);
	            break;
	        }
	        case 1: {
	            setRangeTarget(16, -1, 0);
	            break;
	        }
	        case 2: {
	            setAnimation(23, -1);
	            break;
	        }
	        case 3: {
	            setAnimation(26, -1);
	            break;
	        }
	    }
	}

    /**
     * Runs the turret-like behaviour. State 1 watches for a target, state 2 tracks and fires until
     * the params[4] counter runs out, state 3 waits params[6] frames, and state 4 tries a single
     * transfer. attackNearby runs before the state work whenever canAttack allows it.
     */
    private void updateAi() {
		int i2 = 0;
		if (canAttack()) {
		    attackNearby();
		}
		switch (state) {
		    case 0: {
		        if (isKindTwoCheck()) {
		            secondaryAnimator = swapSprite(GameWorld.spriteSets[34], secondaryAnimator, 6, -1);
		        } else if (isKindThreeCheck()) {
		            secondaryAnimator = swapSprite(GameWorld.spriteSets[13], secondaryAnimator, 1, -1);
		        }
		        setState8(1);
		        break;
		    }
		    case 1: {
		        if (hasFlagOne()) {
		            if (isKindTwoCheck() || isKindThreeCheck()) {
		                // Detection radius: 180 for kinds 2 and 3, 252 otherwise.
		                i2 = 180;
		            } else {
		                i2 = 252;
		            }
		            // The radius shrinks to each accepted distance, so the nearest unit strictly
		            // inside it wins. target is not cleared first, so a target kept from earlier
		            // also moves the unit to state 2.
		            for (int index = 0; index < GameWorld.unitCount; ++index) {
		                Unit unit = GameWorld.units[index];
		                if (isTargetKind(unit.kind) && !isDepleted(unit)) {
		                    int distance = GameWorld.distanceBetween(this, unit);
		                    if (distance < i2) {
		                        this.target = unit;
		                        i2 = distance;
		                    }
		                }
		            }
		            if (this.target != null) {
		                setState8(2);
		            }
		        } else {
		            if (isKindTwoCheck() || isKindThreeCheck()) {
		                i2 = 180;
		            } else {
		                i2 = 252;
		            }
		            if (GameWorld.distanceBetween(this, GameWorld.player) <= i2) {
		                this.target = GameWorld.player;
		                setState8(2);
		            }
		        }
		        return;
		    }
		    case 2: {
		        i2 = 252;
		        if (isKindTwoCheck() || isKindThreeCheck()) {
		            i2 = 180;
		        }
		        // params[4] is decremented on every state-2 frame, and the state ends once it
		        // drops below zero.
		        if (--params[4] < 0) {
		            setState8(3);
		        } else if (this.target != null && !isDepleted(this.target) && (this.target != GameWorld.player || hasStatus(0)) && (this.target == GameWorld.player || GameWorld.distanceBetween(this, this.target) <= i2)) {
		            boolean b = params[3] == 0;
		            // Kinds 2 and 3 never fire. With bit 1 set, kind 3 marks nearby target units
		            // with itself as spotter, and kind 2 issues them an order.
		            if (!b && !isKindOneCheck()) {
		                if (hasFlagOne()) {
		                    for (int index = 0; index < GameWorld.unitCount; ++index) {
		                        Unit unit = GameWorld.units[index];
		                        if (isTargetKind(unit.kind) && !isDepleted(unit) && GameWorld.distanceBetween(this, unit) < 180) {
		                            if (isKindThreeCheck()) {
		                                unit.spotter = this;
		                            } else if (isKindTwoCheck()) {
		                                issueOrder(unit, 30, 22, 0, 0, -1);
		                            }
		                        }
		                    }
		                }
		            	return;
		            }
		            Unit tile = this.target;
		            if (tile != null) {
		                int bX = tile.posX;
		                int bY = tile.posY;
		                int directionOf = directionOf(bX - posX, bY - posY);
		                // params[2] holds the facing direction; re-entering the same state with
		                // setState8 refreshes the animation for the new facing.
		                if (params[2] != directionOf) {
		                    params[2] = directionOf;
		                    setState8(state);
		                }
		            }
		            updateRect(2);
		            if (!GameWorld.isEmptyRect(allyIds)) {
		                int n = 0;
		                int range = getRange();
		                if (this.target == GameWorld.player) {
		                    // Projectile type depends on kind and target: kind 1 fires 5 at the
		                    // player and 4 at units, and other kinds fire 16 and 13.
		                    n = (isKindOneCheck() ? 5 : 16);
		                } else {
		                    n = (isKindOneCheck() ? 4 : 13);
		                }
		                if (!hasStatus(3)) {
		                    GameWorld.setAlert(false);
		                }
		                GameWorld.spawnProjectile(n, range, allyIds[0], allyIds[1], getDisplayHeading(), posX, posY, false, 0, flags, this.target);
		            }
		            return;
		        } else {
		            setState8(1);
		        }
		        return;
		    }
		    case 3: {
		        if (--params[6] < 0) {
		            setState8(1);
		        }
		        return;
		    }
		    case 4: {
		        // params[8] holds a transfer id; after a successful transfer it is set to -1 so
		        // the transfer is not repeated.
		        if (params[8] > 0 && transferTo(params[8], true)) {
		            params[8] = -1;
		            return;
		        }
		        return;
		    }
		}
	}

	/**
	 * Acts only while the sprite plays sequence params[1]. After a completed capture switches to
	 * sequence params[2], later calls (when params[2] differs from params[1]) just hold the last
	 * frame of a sequence whose loop count is negative.
	 */
	private void updateCapturing() {
	    if (params[1] != sprite.getSequence()) {
	        if (sprite.getLoopCount() < 0) {
	            sprite.setFrame(sprite.getFrameCount() - 1);
	        }
	        return;
	    }
	    unsyncChild();
	    updateRect(1);
	    if (GameWorld.containsPoint(GameWorld.player.posX, GameWorld.player.posY, bounds2)) {
	        GameWorld.player.setCaptureTarget(this, true);
	        if (targetPoint == null) {
	            // The waypoint is looked up by id params[8] once and then kept.
	            targetPoint = findItemById(params[8]);
	        }
	        // Progress in params[10] starts only from a fresh press at zero; holding then adds
	        // frameDelta each frame. With a frameDelta of 50 and the default threshold of 10000, a
	        // full capture takes 200 held frames.
	        if (params[10] == 0 && GameWorld.isKeyPressed(16416)) {
	            params[10] += GLLib.frameDelta;
	        }
	        if (GameWorld.isKeyHeld(16416) && params[10] > 0) {
	            params[10] += GLLib.frameDelta;
	            if (spawnChild2(152, targetPoint.x, targetPoint.y)) {
	                syncChild();
	            }
	            // params[11], when positive, replaces the default threshold of 10000.
	            int n2 = 10000;
	            if (params[11] > 0) {
	                n2 = params[11];
	            }
	            if (params[10] >= n2) {
	                // Progress is clamped at the default threshold regardless of the threshold in
	                // use.
	                params[10] = 0x2710;
	                sprite.setSequence(params[2], 1);
	                unsyncChild();
	                GameWorld.player.setCaptureTarget(this, false);
	                GameWorld.resetKeys();
	                transferTo(params[7], false);
	                if (params[9] == 1) {
	                    ++GameWorld.capturedCount;
	                }
	                GameWorld.playSound(14);
	            }
	        } else {
	            // Releasing the keys drains progress by frameDelta per frame, stopping at zero.
	            params[10] -= GLLib.frameDelta;
	            if (params[10] < 0) {
	                params[10] = 0;
	            }
	            if (spawnChild2(152, targetPoint.x, targetPoint.y)) {
	                syncChild();
	                if (attachment != null) {
	                    attachment.addFlags(8192);
	                }
	            }
	        }
	    } else if (GameWorld.player.captureTarget == this) {
	        params[10] = 0;
	        GameWorld.player.setCaptureTarget(this, false);
	    }
	}
}
