/*
 * Holds one world entity's state and the logic that reads and changes it: a fixed-point position
 * with 8 fractional bits, velocity, a flags bitmask, a params array whose slots mean different
 * things per type, and links to animation, script and other units. GameWorld owns the unit arrays,
 * selection and focus, and Unit calls back into it to fire events, spawn effects, read tiles and
 * clear selection when the unit is hidden or destroyed. A frame typically moves the unit with
 * integrateMotion or move, samples the tile grid with updateTiles or updateCenterTile, then calls
 * updateScreenPosition before render and drawHealthBar. Flag 0x200 marks the upper level, and
 * canPassTerrain and canReach set or clear it and the layer as terrain changes.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.Graphics;

class Unit {

	/**
	 * Shared by every unit. show() sets it to 90000 for type 100 kind 6 only when it has run down
	 * to zero or below, and to params[9] * 1000 for type 104 subtype 27.
	 */
	public static int effectTimer;
	/**
	 * Shared counter. The first primary part of type 20 to be shown only increments it, and later
	 * ones call setMode(9) while it is non-zero.
	 */
	public static int pairCount;

	int state;
	int prevState;
	int type;
	/**
	 * Fixed point with 8 fractional bits: posX >> 8 gives pixels and pixels / 36 gives the tile
	 * column. For example, 25600 is 100 pixels, which is column 2.
	 */
	int posX;
	int posY;
	private int posZ;
	/**
	 * isLifted treats a negative value as lifted, and checkDetection only matches type 3 objects
	 * at 7680 or below, which is 30 pixels in fixed point.
	 */
	int altitude;
	int velX;
	int velY;
	int accelX;
	int accelY;
	/**
	 * Pixels relative to the scroll of layer 0, refreshed by updateScreenPosition. render draws at
	 * screenY - screenZ.
	 */
	int screenX;
	int screenY;
	private int screenZ;
	/**
	 * Bitmask: 1 draws mirrored, 0x10 is read as cloaked, 0x20 hidden, 0x200 upper level, 0x400 by
	 * isUnderground, 0x4000 and 0x8000 mark a crossing in progress, and 0x10000 marks the unit for
	 * removal.
	 */
	int flags;
	/**
	 * The same index means different things per type: params[6] is hit points in takeDamage, a
	 * size class in isSmall and a partner id in hide.
	 */
	int[] params;
	int cooldown;
	/**
	 * Read as left, top, right, bottom in fixed point after updateRect(1).
	 */
	int[] bounds;
	int[] hitRect;
	/**
	 * Passed to the animation on every render call.
	 */
	private int frameOverride;
	/**
	 * 20 on the lower level and 70 on the upper level after a switch. The value 95 makes
	 * getEffectiveLayer read a type-specific params slot instead.
	 */
	int layer;
	int groupId;
	TileMapRenderer animation;
	TileMapRenderer secondaryAnimation;
	TextBanner banner;
	ScriptTrack script;
	Unit attached;
	Unit linkedUnit;
	Unit owner;
	// Tile values around the unit: 0-7 bounding box edges and corners, 8 centre, 9-12 direct neighbours.
	int[] tiles = new int[13];

	// Checks whether the given terrain can be entered and switches between the lower and upper level.
	final boolean canPassTerrain(int terrain) {
		boolean passable;
		// Terrain 16 starts a crossing from the ground or upper level: 0x4000 is set and the unit
		// draws on layer 70 until it reaches terrain 12 or 1.
		if (terrain == 16 && (isOnGroundLevel() || hasFlags(512))) {
			setFlags(16384);
			layer = 70;
			passable = true;
		} else if (!hasFlags(32768) && terrain == 13 && (isOnGroundLevel() || hasFlags(512))) {
			setFlags(32768);
			passable = true;
		} else if (hasFlags(16384) && (terrain == 12 || terrain == 1)) {
			if (terrain == 12) {
				setFlags(512);
				layer = 70;
			} else if (terrain == 1) {
				clearFlags(512);
				layer = 20;
			}
			clearFlags(16384);
			passable = true;
		} else if (hasFlags(32768) && (terrain == 12 || terrain == 1)) {
			if (hasFlags(512) && terrain == 1) {
				passable = false;
			} else if (!hasFlags(512) && terrain == 12) {
				passable = false;
			} else {
				clearFlags(32768);
				passable = true;
			}
		} else {
			// Otherwise the level alone decides: the upper level accepts 12, 13 and 18 to 21, and
			// the lower level accepts 1, 4 to 7, 13 and 15.
			passable = hasFlags(512)
					? terrain == 12 || terrain == 13 || terrain == 18 || terrain == 19 || terrain == 20 || terrain == 21
					: terrain == 1 || terrain == 15 || terrain == 4 || terrain == 5 || terrain == 6 || terrain == 7
							|| terrain == 13 || terrain == 15;
		}
		return passable;
	}

	/**
	 * Runs the entry actions for the new state before recording it, so prevState holds the state
	 * that was left.
	 */
	public final void setState(int newState) {
		switch (newState) {
		case 2:
			GameWorld.triggerEvent(16);
			if (hasTrigger(3)) {
				GameWorld.focusIndex = -1;
				GameWorld.refreshFocus();
			}
			// A value of -1 in params[2] means no limit and is stored in params[1] as
			// Integer.MAX_VALUE.
			if (params[2] == -1) {
				params[1] = Integer.MAX_VALUE;
			} else {
				params[1] = params[2];
			}
			// A positive params[6] names a script track, which is started, resumed and run once
			// right away on entering state 2.
			if (params[6] > 0) {
				script = new ScriptTrack();
				script.startTrack(ScriptTrack.indexOfTrack(params[6]));
				script.resume();
				runScript();
			}
			break;
		case 3:
			params[3] = params[4];
			break;
		default:
			break;
		}
		prevState = state;
		state = newState;
	}

	public final void takeDamage(int hitX, int hitY, int amount, int damageType, int effect) {
		// Damage applies only in state 0 to an unshielded unit. Type 8 damage is taken only by
		// breakable units and type 17 only by triggerable ones.
		if (state == 0 && !isShielded(this) && (damageType != 8 || isBreakable())
				&& (damageType != 17 || isTriggerable())) {
			GLLib.angleOf(hitX, hitY);
			// params[6] holds hit points. For example, 5 hit points minus a 7-point hit leaves -2,
			// so event 34 fires and GameWorld hears of the destruction after the hit notification.
			params[6] -= amount;
			if (damageType == 1) {
				setPose(3);
			} else if (effect >= 0 && damageType != 17 && damageType != 8) {
				updateRect(0);
				if (!GameWorld.isRectEmpty(hitRect)) {
					GameWorld.spawnEffect(GameWorld.midpoint(hitRect[0], hitRect[2]),
							GameWorld.midpoint(hitRect[1], hitRect[3]), 22, 0);
				}
			}
			if (params[0] == 6) {
				setPose(0);
			}
			GameWorld.onUnitHit(this);
			if (params[6] <= 0) {
				GameWorld.triggerEvent(34);
				GameWorld.onUnitDestroyed(this);
			}
		}
	}

	public final void stopX() {
		velX = 0;
		accelX = 0;
	}

	public final void stopY() {
		velY = 0;
		accelY = 0;
	}

	public final void stopMotion() {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	final boolean isLifted() {
		return altitude < 0;
	}

	// Applies acceleration to velocity and velocity to position, scaled down in slow motion.
	final void integrateMotion() {
		// Both the acceleration added and the step taken are divided by slowFactor. With factor 2
		// and accelX 512, velX grows by 256 and posX moves by velX / 2.
		if (GameWorld.slowMotion) {
			velX += accelX / GameWorld.slowFactor;
			velY += accelY / GameWorld.slowFactor;
			posX += velX / GameWorld.slowFactor;
			posY += velY / GameWorld.slowFactor;
		} else {
			velX += accelX;
			velY += accelY;
			posX += velX;
			posY += velY;
		}
		// Acceleration is a per-tick impulse, so it must be set again before each call.
		accelX = 0;
		accelY = 0;
	}

	// Marks this unit for removal, together with its group members and attached unit.
	final void destroy() {
		// Removal is deferred: the unit is only flagged here, and needsCleanup is raised for
		// GameWorld.
		flags |= 0x10000;
		GameWorld.needsCleanup = true;
		if (GameWorld.selectedUnit != null && GameWorld.selectedUnit == this) {
			GameWorld.selectedUnit = null;
			GameWorld.resetSelection(GameWorld.selectionState);
		}
		if (GameWorld.focusedUnit != null && GameWorld.focusedUnit == this) {
			PlayerCharacter.reset();
		}
		if (type == 104 && params[2] == 7) {
			GameWorld.player.pendingEntity = null;
		}
		// Every type 11 unit whose params[5] or groupId equals this groupId is flagged too, but
		// only directly, so their attached units are not destroyed.
		if (type == 11) {
			int group = groupId;
			for (int i = 0; i < GameWorld.unitCount; i++) {
				Unit unit = GameWorld.units[i];
				if (unit != null && unit.type == 11 && (unit.params[5] == group || unit.groupId == group)) {
					unit.flags |= 0x10000;
				}
			}
		}
		// Recurses down the attached chain before dropping the reference.
		if (attached != null) {
			attached.destroy();
			attached = null;
		}
	}

	/**
	 * Clears focus and selection and drops animation, script and banner; unlike destroy, it sets
	 * no removal flag. The banner is freed before it is dropped.
	 */
	final void release() {
		if (GameWorld.focusedUnit != null && GameWorld.focusedUnit == this) {
			PlayerCharacter.reset();
		}
		if (GameWorld.selectedUnit != null && GameWorld.selectedUnit == this) {
			GameWorld.selectedUnit = null;
			GameWorld.resetSelection(GameWorld.selectionState);
		}
		animation = null;
		secondaryAnimation = null;
		script = null;
		if (banner != null) {
			banner.free();
			banner = null;
		}
	}

	final boolean isVisible() {
		return !hasFlags(32);
	}

	final boolean isCloaked() {
		return hasFlags(16);
	}

	final void show() {
		// Acts only when flag 0x20 is set. It clears 0x20, 0x10 and 0x40, then runs type-specific
		// setup.
		if (!isVisible()) {
			clearFlags(32);
			clearFlags(16);
			clearFlags(64);
			if (type == 20 && isPrimaryPart()) {
				if (pairCount != 0) {
					setMode(9);
				} else {
					pairCount++;
				}
			}
			if (type == 101) {
				setFlags(4);
			}
			if (type == 100 && params[0] == 6) {
				setFlags(4);
				if (effectTimer <= 0) {
					effectTimer = 90000;
				}
			} else if (type == 104 && params[2] == 27) {
				setFlags(8);
				setFlags(4);
				effectTimer = params[9] * 1000;
			}
		}
	}

	final void hide() {
		// Type 20 units never get the hidden flag here; instead, their parts change mode or record
		// a value in params[5].
		if (type == 20) {
			if (isPrimaryPart()) {
				// For a primary part, params[6] is the partner id, and the partner may not be
				// found.
				Unit partner = getUnitById(params[6]);
				if (state == 1) {
					setMode(7);
					if (partner != null) {
						partner.params[5] = 2;
					}
				} else if (state == 2 || state == 3) {
					if (partner != null) {
						partner.setMode(7);
					}
					params[5] = 2;
				}
			} else if (isSecondaryPart() || isTertiaryPart()) {
				// Secondary and tertiary parts record 3 in params[5], switch to mode 7 in state
				// 11, and are destroyed outright in state 12.
				params[5] = 3;
				if (state == 11) {
					setMode(7);
				} else if (state != 10 && state == 12) {
					destroy();
				}
			}
		} else {
			flags |= 0x20;
			if (type == 100 && params[0] == 6) {
				flags &= ~4;
			}
			if (GameWorld.selectedUnit != null && GameWorld.selectedUnit == this) {
				GameWorld.selectedUnit = null;
				GameWorld.resetSelection(GameWorld.selectionState);
			}
			if (GameWorld.focusedUnit != null && GameWorld.focusedUnit == this) {
				PlayerCharacter.reset();
			}
			if (type == 104 && params[2] == 7) {
				GameWorld.player.pendingEntity = null;
			}
		}
	}

	final void updateScreenPosition() {
		// For example, posX 25600 with a layer scroll of 40 gives screenX 60.
		screenX = (posX >> 8) - TileMapRenderer.getLayerScrollX(0);
		screenY = (posY >> 8) - TileMapRenderer.getLayerScrollY(0);
		screenZ = posZ >> 8;
	}

	final void updateWorldPosition() {
		// Here + binds tighter than <<, so the scroll is added before shifting, and any sub-pixel
		// fraction of the old position is lost.
		posX = screenX + TileMapRenderer.getLayerScrollX(0) << 8;
		posY = screenY + TileMapRenderer.getLayerScrollY(0) << 8;
		posZ = screenZ << 8;
	}

	final int getLayer() {
		return layer;
	}

	final int getEffectiveLayer() {
		// Layer 95 reads params[39] for type 0, params[35] for type 27 and params[20] for type 8;
		// other types keep 95.
		return layer != 95 ? layer
				: type == 0 ? params[39] : type == 27 ? params[35] : type == 8 ? params[20] : layer;
	}

	final int updateCenterTile() {
		// Refreshes only tiles[8] and leaves the other cached tiles as they were.
		int column = (posX >> 8) / 36;
		int row = (posY >> 8) / 36;
		tiles[8] = GameWorld.getTile(column, row);
		return tiles[8];
	}

	public final void updateTiles() {
		// bounds must be current before the box edges are turned into rows and columns.
		updateRect(1);
		int column = (posX >> 8) / 36;
		int row = (posY >> 8) / 36;
		int topRow = (bounds[1] >> 8) / 36;
		int bottomRow = (bounds[3] >> 8) / 36;
		int leftColumn = (bounds[0] >> 8) / 36;
		int rightColumn = (bounds[2] >> 8) / 36;
		// Edges 0 to 3 take the unit's own column or row at a box side, and corners 4 to 7 take
		// the box corners. Entries 9 to 12 are one tile from the centre whatever the box size.
		tiles[1] = GameWorld.getTile(column, topRow);
		tiles[3] = GameWorld.getTile(column, bottomRow);
		tiles[0] = GameWorld.getTile(leftColumn, row);
		tiles[2] = GameWorld.getTile(rightColumn, row);
		tiles[4] = GameWorld.getTile(leftColumn, topRow);
		tiles[5] = GameWorld.getTile(rightColumn, topRow);
		tiles[6] = GameWorld.getTile(leftColumn, bottomRow);
		tiles[7] = GameWorld.getTile(rightColumn, bottomRow);
		tiles[8] = GameWorld.getTile(column, row);
		tiles[10] = GameWorld.getTile(column - 1, row);
		tiles[11] = GameWorld.getTile(column + 1, row);
		tiles[9] = GameWorld.getTile(column, row - 1);
		tiles[12] = GameWorld.getTile(column, row + 1);
	}

	final boolean isOnSpecialTile() {
		// Reads the cached centre tile, so updateTiles or updateCenterTile must run first. Tiles 4
		// to 7 count below and 18 to 21 on the upper level.
		int tile = tiles[8];
		return (flags & 0x200) == 0 ? tile == 5 || tile == 6 || tile == 7 || tile == 4
				: tile == 18 || tile == 19 || tile == 20 || tile == 21;
	}

	final boolean isSolid() {
		return (flags & 0x800) != 0 || type == 2 || type == 108 || type == 31;
	}

	final void applyFlip() {
		if (animation != null) {
			// Copies flag bit 1 into the animation's render flags, which decides mirroring.
			if ((flags & 1) != 0) {
				animation.renderFlags |= 1;
			} else if ((flags & 1) == 0) {
				animation.renderFlags &= ~1;
			}
		}
	}

	public final boolean isUnderground() {
		return hasFlags(1024);
	}

	public final boolean isElevated() {
		return hasFlags(512);
	}

	public final boolean isOnGroundLevel() {
		return !hasFlags(1024) && !hasFlags(512);
	}

	final int getAnimDuration() {
		// Sums the durations of every frame in the current column, and gives 0 when the column has
		// no frames.
		int column = getColumn();
		int frameCount = getFrameCount();
		SpriteSheetRenderer animSet = getAnimSet();
		int total = 0;
		for (int frame = 0; frame < frameCount; frame++) {
			total += animSet.getFrameDuration(column, frame);
		}
		return total;
	}

	public final void tickCooldown() {
		// Clamps at 0, so repeated ticks never leave a negative count.
		if (--cooldown <= 0) {
			cooldown = 0;
		}
	}

	public final boolean isCooldownOver() {
		return cooldown <= 0;
	}

	public final void render() {
		if (animation != null) {
			animation.setOverrideFrame(frameOverride);
			animation.setPosition(screenX, screenY - screenZ);
			animation.draw();
		}
	}

	// Direction 0-7 of the current velocity, or -1 when standing still.
	final int getMoveDirection() {
		// Direction 0 is negative y, and the numbers go clockwise: 1 up-right, 2 right, 3
		// down-right, 4 down, 5 down-left, 6 left, 7 up-left.
		return velX > 0 ? velY > 0 ? 3 : velY < 0 ? 1 : 2
				: velX < 0 ? velY > 0 ? 5 : velY < 0 ? 7 : 6 : velY > 0 ? 4 : velY < 0 ? 0 : -1;
	}

	final boolean hasScript() {
		return script != null;
	}

	public final boolean isFrozen() {
		return hasFlags(536870912);
	}

	public final boolean isSmall() {
		return params[6] == 0;
	}

	public final boolean isMedium() {
		return params[6] == 1;
	}

	public final boolean isLarge() {
		return params[6] == 2;
	}

	public final boolean canAct() {
		// A running script blocks action whatever the state.
		return hasScript() ? false : isVisible() && !hasFlags(64) && !isBusy() && state != 0;
	}

	public final boolean isDefaultKind() {
		return params[0] == 0;
	}

	public final boolean isSpecialCategory() {
		return GameWorld.categoryByKind[params[0]] == 55;
	}

	public final boolean isBaseKind() {
		return params[0] == 0;
	}

	public final boolean isMarkedType() {
		return params[2] == 11;
	}

	final void destroyAttached() {
		if (attached != null) {
			attached.destroy();
			attached = null;
		}
	}

	final void showAttached() {
		if (attached != null) {
			attached.flags &= ~0x10;
			attached.flags |= 8;
			attached.flags |= 4;
			if (hasFlags(1024)) {
				attached.setFlags(1024);
			} else {
				attached.clearFlags(1024);
			}
		}
	}

	final void hideAttached() {
		if (attached != null) {
			attached.flags |= 0x10;
			attached.flags &= ~8;
			attached.flags &= ~4;
		}
	}

	// Switches from watching (state 1) to alert (state 2) when a target comes into view.
	public final void checkDetection() {
		if (state == 1 && params[0] != 28 && params[0] != 7) {
			// The first test uses the area held in params[8] to params[11]. Each switch to state 2
			// resets params[19].
			if (isTargetInRange(params[8], params[9], params[10], params[11], 1)) {
				state = 2;
				params[19] = 0;
			} else {
				for (int i = 0; i < GameWorld.objectCount; i++) {
					Unit object = GameWorld.objects[i];
					if (object.type == 3) {
						// The unit's kind picks a mask: 2 for kinds 8, 9 and 16, 1 for kind 0, and
						// 0 for any other kind, which never matches. For example, kind 9 against
						// an object params[7] of 3 gives 2 & 3, which is non-zero, so it matches.
						if (altitude <= 7680
								&& ((params[0] != 8 && params[0] != 9 && params[0] != 16 ? (params[0] == 0 ? 1 : 0) : 2)
										& object.params[7]) != 0
								&& object.state == 0 && GameWorld.touchesRect(this, object.hitRect)) {
							state = 2;
							params[19] = 0;
							params[15] = 14;
							return;
						}
					} else if (object.type == 108 && !GameWorld.player.hasFlags(1024)
							&& (owner == GameWorld.player && GameWorld.player.mount == null
									|| GameWorld.player.mount != null && !GameWorld.player.mount.hasFlags(512))
							&& GameWorld.insideRect(this, object.bounds) && params[0] != 1) {
						state = 2;
						params[19] = 0;
						params[15] = 14;
						return;
					}
				}
			}
		}
	}

	public final void moveTo(Unit target) {
		if (target != null) {
			moveTowards(target.posX, target.posY);
		}
	}

	public final boolean isInActionState() {
		return state == 15 || state == 31 || state == 32 || state == 33 || state == 16 || state == 36 || state == 12
				|| state == 19 || state == 34 || state == 13 || state == 14 || state == 17 || state == 18
				|| state == 35 || state == 54 || state == 56 || state == 55 || state == 59 || state == 60
				|| state == 57 || state == 58 || state == 62 || state == 63 || state == 66 || state == 67;
	}

	public final boolean canSelect() {
		// A script blocks selection except in phase 14, and guard behaviour always blocks it.
		return hasScript() && GameWorld.getPhase(GameWorld.phaseIndex) != 14 ? false
				: isGuardBehavior() ? false
						: isVisible() && !hasFlags(64) && !isInActionState() && state != 0 && state != 40
								&& state != 41 && state != 53 && state != 47;
	}

	public final boolean isStandingBehavior() {
		return !isBehaviorLocked() && params[8] == 0;
	}

	public final boolean isBehaviorLocked() {
		// Locked unless hasBits finds both 16 and 32 in params[16]. The is*Behavior checks except
		// isWaitBehavior require it unlocked; isWaitBehavior and the has* checks read params[8]
		// alone.
		return !hasBits(params[16], 16) || !hasBits(params[16], 32);
	}

	public final boolean isPatrolBehavior() {
		return !isBehaviorLocked() && params[8] == 1;
	}

	public final boolean isGuardBehavior() {
		return !isBehaviorLocked() && params[8] == 3;
	}

	public final boolean isFollowBehavior() {
		return !isBehaviorLocked() && params[8] == 4;
	}

	public final boolean isWanderBehavior() {
		return !isBehaviorLocked() && params[8] == 5;
	}

	public final boolean isWaitBehavior() {
		return params[8] == 2;
	}

	public final boolean hasWanderBehavior() {
		return params[8] == 5;
	}

	public final boolean hasFollowBehavior() {
		return params[8] == 4;
	}

	public final boolean isOperational() {
		return isVisible() && !hasFlags(64) && state != 0 && state != 4 && isConstructed() && isFinished();
	}

	public final boolean isUsable() {
		// The player's alternate mode picks which usability check applies, and bit 0x2000 of
		// params[4] must also be set.
		return isVisible() && !hasFlags(64) && state == 0 && isTriggerable()
				&& (usableInNormalMode() && !GameWorld.player.isAlternateMode()
						|| usableInAlternateMode() && GameWorld.player.isAlternateMode())
				&& (params[4] & 0x2000) != 0;
	}

	public final void knockBackFrom(Unit other) {
		// Velocity points away from other, with 2048 before roundFixed. Adding 4 modulo 8 turns
		// the direction from directionOf half-way round, so 2 becomes 6 and 6 becomes 2.
		int angle = GLLib.angleOf(posX - other.posX, posY - other.posY);
		velX = GLLib.roundFixed(GLLib.sinAngle(angle) * 2048);
		velY = GLLib.roundFixed(GLLib.cosAngle(angle) * 2048);
		setDirection((directionOf(velX, velY) + 4) % 8);
		startAction(23);
	}

	public final void startCooldown(int duration) {
		// Starts a 3-tick cooldown only when none is running, and leaves a running one unchanged.
		if (cooldown <= 0) {
			cooldown = 3;
		}
	}

	public final void forceState(int newState) {
		// Unlike setState, runs no entry actions and leaves prevState unchanged.
		state = newState;
	}

	public final void setSubtype(int subtype) {
		params[2] = subtype;
	}

	public final void resetFacing() {
		// After refreshing rects 3, 0 and 1, column 3 maps to action 3, 0 to 1, 2 to 4 and 1 to 2.
		// Any other column leaves the action as it was.
		updateRect(3);
		updateRect(0);
		updateRect(1);
		if (getColumn() == 3) {
			setAction(3);
		} else if (getColumn() == 0) {
			setAction(1);
		} else if (getColumn() == 2) {
			setAction(4);
		} else if (getColumn() == 1) {
			setAction(2);
		}
	}

	public final boolean isActivated() {
		return params[7] == 1;
	}

	public final boolean canBeAttacked() {
		// Interactive units can be attacked only in state 22; others are excluded from a list of
		// states.
		return hasScript() ? false
				: isInteractive() ? isVisible() && !hasFlags(64) && state == 22
						: isVisible() && !hasFlags(64) && state != 16 && state != 17 && state != 0 && state != 12
								&& state != 14 && state != 19;
	}

	public final void pushAwayFrom(Unit other) {
		int angle = GLLib.angleOf(posX - other.posX, posY - other.posY);
		// Same as knockBackFrom, but at half the speed (1024) and with action 22.
		velX = GLLib.roundFixed(GLLib.sinAngle(angle) * 1024);
		velY = GLLib.roundFixed(GLLib.cosAngle(angle) * 1024);
		setDirection((directionOf(velX, velY) + 4) % 8);
		startAction(22);
	}

	final void move(int dx, int dy, int extraX, int extraY) {
		if (GameWorld.slowMotion) {
			// dx is divided by slowFactor twice and extraX once. With factor 2, dx 512 and extraX
			// 256, (256 + 256) / 2 moves posX by 256.
			int stepX = dx / GameWorld.slowFactor + extraX;
			int stepY = dy / GameWorld.slowFactor + extraY;
			int oldX = posX;
			posX = stepX / GameWorld.slowFactor + oldX;
			posY += stepY / GameWorld.slowFactor;
		} else {
			posX = extraX + dx + posX;
			posY += extraY + dy;
		}
	}

	// Picks the animation for a direction and sets whether it is drawn mirrored.
	final int getDirectionalAnim(int baseAnim, int mode, int direction) {
		// Mode 0 draws directions 0 to 4 and mirrors 5 to 7 using 8 - direction, so direction 6
		// gives baseAnim + 2 flipped.
		if (mode == 0) {
			if (direction >= 5) {
				setFlipped(true);
				baseAnim = baseAnim + 8 - direction;
			} else {
				setFlipped(false);
				baseAnim += direction;
			}
		} else {
			// Mode 1 adds 2 for directions 3 to 5 and 1 for direction 2 or a mirrored 6; every
			// other direction keeps the base unflipped.
			if (mode == 1) {
				if (direction >= 3 && direction <= 5) {
					baseAnim += 2;
				} else {
					if (direction != 2) {
						if (direction == 6) {
							baseAnim++;
							setFlipped(true);
							return baseAnim;
						}
						setFlipped(false);
						return baseAnim;
					}
					baseAnim++;
				}
			} else if (direction >= 5) {
				setFlipped(true);
				return baseAnim;
			}
			setFlipped(false);
		}
		return baseAnim;
	}

	// Walks the line between the two points tile by tile and tells whether the end is reached unblocked.
	public final boolean canReach(int fromX, int fromY, int toX, int toY) {
		boolean elevated = hasFlags(512);
		int currentLayer = layer;
		int layerOffset;
		// layerOffset keeps the distance below the level's base of 20 or 70, so a level switch
		// preserves it. For example, layer 65 has offset 5 and becomes 15 on the lower level.
		if (currentLayer > 20) {
			layerOffset = 70 - currentLayer;
		} else {
			layerOffset = 20 - currentLayer;
		}
		int dx = toX - fromX;
		int dy = toY - fromY;
		// One step per tile along the longer axis, plus one. For dx of 80 pixels, 80 / 36 gives 2,
		// so there are 3 steps of about 27 pixels.
		int steps = GLLib.max((GLLib.abs(dx) >> 8) / 36, (GLLib.abs(dy) >> 8) / 36) + 1;
		int stepX = dx / steps;
		int stepY = dy / steps;
		int step = 0;
		int y = fromY;
		int x = fromX;
		Vec2 reached;
		while (true) {
			if (step >= steps) {
				reached = new Vec2(toX, toY);
				break;
			}
			x += stepX;
			y += stepY;
			// The first unwalkable sample becomes the reached point. Finishing every step sets it
			// to the exact target, even when integer division left the last sample short.
			if (!isWalkable(x, y)) {
				reached = new Vec2(x, y);
				break;
			}
			step++;
		}
		Vec2 target = new Vec2(toX, toY);
		// The level is taken from the start point, not the end: 12 sets the upper level, 1 the
		// lower, and 13 flags a crossing and keeps the previous level.
		int terrain = GameWorld.getTerrainAt(fromX >> 8, fromY >> 8);
		if (terrain == 12) {
			setFlags(512);
			layer = 70 - layerOffset;
		} else if (terrain != 1) {
			if (terrain == 13) {
				setFlags(32768);
				if (elevated) {
					setFlags(512);
					layer = 70 - layerOffset;
				} else {
					clearFlags(512);
					layer = 20 - layerOffset;
				}
			}
		} else {
			clearFlags(512);
			layer = 20 - layerOffset;
		}
		// Compared in whole pixels, so differences below one pixel do not count.
		return target.x >> 8 == reached.x >> 8 && target.y >> 8 == reached.y >> 8;
	}

	final SpriteSheetRenderer getAnimSet() {
		// Prefers the live animation's set, then the sheet mapped for the type, and stays null
		// when neither exists.
		SpriteSheetRenderer animSet = null;
		if (animation != null) {
			animSet = animation.getSpriteSet();
		} else if (GameWorld.spriteIndexByType[type] >= 0) {
			animSet = GameWorld.spriteSheets[GameWorld.spriteIndexByType[type]];
		}
		return animSet;
	}

	public final Unit getLinkedUnit() {
		// Looked up by the id in params[5] and cached; a null result is looked up again on the
		// next call.
		if (linkedUnit == null) {
			linkedUnit = GameWorld.findUnit(params[5]);
		}
		return linkedUnit;
	}

	public final void drawHealthBar(Graphics g) {
		// Skipped for hidden, cloaked or 0x40-flagged units, and while a showing dialog covers the
		// screen.
		if (!hasFlags(64) && isVisible() && !isCloaked()
				&& (GameWorld.dialog == null || !GameWorld.dialog.isShowing() || !GameWorld.dialogCoversScreen)) {
			int x = screenX - 35;
			int y = screenY;
			int fullColor = 65280;
			int value;
			int barHeight;
			int barWidth;
			int maxValue;
			switch (type) {
			case 1:
				y -= 120;
				value = params[2];
				maxValue = params[4];
				barHeight = 5;
				barWidth = 70;
				break;
			case 12:
				if (isConstructed() && !isFinished() || isDestroyed()) {
					return;
				}
				y += 8;
				value = params[0];
				maxValue = params[1];
				barHeight = 5;
				barWidth = 70;
				break;
			case 14:
				y -= 120;
				value = params[0];
				maxValue = params[1];
				barHeight = 5;
				barWidth = 70;
				break;
			case 20:
				value = params[8];
				maxValue = params[9];
				barHeight = 15;
				barWidth = 220;
				// Type 20 ignores its own position and draws a wide bar at the fixed screen point
				// 290, 460.
				x = 290;
				y = 460;
				break;
			case 39:
				value = params[6];
				maxValue = params[5];
				updateRect(1);
				// The bar is as wide as the bounding box and centred over it. An empty box falls
				// back to a 70-wide bar at the default position.
				if (!GameWorld.isRectEmpty(bounds)) {
					barWidth = GLLib.roundFixed(bounds[2] - bounds[0]);
					int midX = centerX(bounds);
					int midY = centerY(bounds);
					x = (midX >> 8) - TileMapRenderer.getLayerScrollX(0) - barWidth / 2;
					y = (midY >> 8) - TileMapRenderer.getLayerScrollY(0);
					barHeight = 5;
					break;
				}
				barHeight = 5;
				barWidth = 70;
				break;
			default:
				value = 0;
				barHeight = 5;
				barWidth = 70;
				maxValue = 0;
				break;
			}
			// Unknown types have a maximum of 0, so nothing is drawn for them, and neither is
			// anything drawn at zero value.
			if (maxValue > 0 && value > 0) {
				g.setColor(16777215);
				GLLib.fillRect(g, x, y, barWidth, barHeight);
				g.setColor(0);
				GLLib.drawRect(g, x, y, barWidth, barHeight);
				// Red once the value drops to a third or less.
				g.setColor(value <= maxValue / 3 ? 16711680 : fullColor);
				// For example, width 70, value 30 and maximum 100 give 69 * 30 / 100 = 20 filled
				// pixels. A result of 0 is still drawn 1 pixel wide.
				int filled = (barWidth - 1) * value / maxValue;
				GLLib.fillRect(g, x + 1, y + 1, filled == 0 ? 1 : filled, barHeight - 1);
			}
		}
	}
}
