/*
 * Runs the per-tick behaviour of one game entity. updateAI drives a state machine stored in
 * `state`. `params` slots act as timers, item ids, remembered points and drop data, and setAction
 * moves the unit from one state to the next. updateDoor runs a separate three-step door sequence
 * on the same `state` and `params` fields. resolveTarget sends the unit to a destination chosen by
 * the current transfer key and then destroys it. The static `leader`, `cooldown` and `baseSeed`
 * are shared by every unit.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
	/**
	 * posX and posY carry eight fraction bits: the code shifts them right by 8 for tile lookups
	 * and camera placement, and writes speeds such as 1024 in the same units.
	 */
	int kind, posX, posY, velX, velY;
	int screenX, screenY;
	/**
	 * In updateAI, params[14], [20], [21], [24] and [36] are countdowns. [15] and [19] hold a drop
	 * kind and its percent chance, [34] and [35] hold a remembered point, and [25] is the removal
	 * countdown. updateDoor reuses slots 2 to 9 for ids, animations and directions.
	 */
	int[] params;
	/**
	 * prevState is read by state 20, which returns to it unless it is 61 or 20 itself.
	 */
	int state, prevState, cooldown2;
	public PathNode activeEffect;
	TileMapRenderer sprite;
	int groupId;
	/**
	 * Shared by all units: when a unit whose groupId is at least 10000 finishes its defeat
	 * animation, it calls leader.trySpawnEnemy.
	 */
	static Unit leader;
	int[] bounds = new int[4];
	/**
	 * Shared by all units; it is set to 64 whenever a state 6 or 49 animation finishes.
	 */
	static int cooldown;
	/**
	 * Added to the rolled variant of units whose groupId is below 10000, before the result is
	 * clamped to 0..9.
	 */
	static int baseSeed;
	ScriptTrack effect3;
	Unit leader2, companion;
	int[] allyIds;
	Unit target;
	/**
	 * The path node walked toward while the unit searches for a hidden target in states 44, 45 and
	 * 51.
	 */
	PathNode targetPoint;

	// Picks the destination that matches the current transfer key, moves there and removes this unit.
	private void resolveTarget() {
		// Stays -1 when no key in the chapter's row matches, and transferTo then receives -1.
		int destKind = -1;
		if (!Game.isDefaultExit()) {
			for (int i = 0; i < 7; i++) {
				// The key table holds seven entries per chapter, so chapter 2, slot 3 reads entry
				// 17; a match in slot i uses params[i], and params[7] covers the default exit.
				if (Game.transferKey == Tables.transferKeys[Game.chapterOf(Game.levelIndex) * 7 + i]) {
					destKind = params[i];
					break;
				}
			}
		} else
			destKind = params[7];
		// The result of transferTo is ignored, so the unit is destroyed whether or not the
		// transfer happened.
		transferTo(destKind, false);
		destroy();
	}

	/**
	 * True only for states 3, 17 and 14.
	 */
	private static boolean isAlertState(int s) {
		return s == 3 || s == 17 || s == 14;
	}

	private void checkSpecialAction(int type) {
		// A child of kind 116 is placed at the unit's next horizontal position and bounds[1];
		// syncChild runs only when spawnChild2 reports success.
		if (spawnChild2(116, posX + velX, bounds[1])) syncChild();
	}

	/**
	 * Does nothing further on a tick where updatePath returns true. Otherwise it refreshes the
	 * target, counts down timers, may send the unit to an item, runs the state switch, and then
	 * updates the player's nearest threat.
	 */
	private void updateAI() {
		if (!updatePath()) {
			target = Game.findTarget(this);
			unsyncChild();
			if (canSelect()) attackNearby();
			//Update timers
			if (params[14] > 0) params[14]--;
			if (params[20] > 0) params[20]--;
			if (params[24] > 0) params[24]--;
			if (params[21] > 0) params[21]--;
			if (params[36] > 0) params[36]--;

			// saveTarget runs on every tick once params[20] has reached zero.
			if (params[20] <= 0) saveTarget();

			boolean ok;
			// An item walk may start only outside these busy, moving and attack states.
			if (isBusyState() || isEvasive() || state == 9 || state == 10 || state == 11 || state == 28 || state == 0
					|| state == 3 || state == 38 || state == 39 || state == 20 || state == 53 || state == 61)
				ok = false;
			else
				ok = true;
			if (ok) {
				// params[17] holds an item id. Only items of type 12 or 4 start state 38, and a
				// finished walk resets params[17] to -1.
				PathNode item = findItemById(params[17]);
				if (item != null) {
					if (item.type == 12 || item.type == 4) {
						activeEffect = item;
						if (activeEffect != null) activeEffect.computeCost();
						setAction(38);
					}
				}
			}
			// Evasive units leave after params[36] runs out; state 0 and the fleeing branches set
			// it to 320 ticks.
			if (isEvasive() && state != 0 && params[36] <= 0) {
				Game.releaseUnit(this);
				destroy();
			}
			switch (state) {

			case 0: {
				int random = Game.rollVariant(this);
				if (groupId < 10000) {
					// A roll of 7 with baseSeed 4 gives 11, which is clamped to 9; units with
					// groupId of 10000 or more keep the raw roll.
					random = Game.clamp(random + baseSeed, 0, 9);
					if (!Game.isStatsLocked()) {
						params[2] = params[4] = getCoverValue(this, random, 0);
					}
				}

				params[5] = random;

				// When params[18] is neither 0 nor 1, no action is set and the unit stays in state
				// 0, rolling again on the next tick.
				if (params[18] == 1) {
					if (isLocked2())
						setAction(29);
					else if (!isRetreating() && !isEvasive())
						setAction(1);
					else {
						params[36] = 320;
						setAction(47);
					}
				} else if (params[18] == 0) {
					if (isEvasive()) {
						params[36] = 320;
						setAction(48);
					} else
						setAction(2);
				}

				// A positive params[6] names a script track. It is started once and then set to -1
				// so it is not started again; state 38 does the same.
				if (params[6] > 0) {
					effect3 = new ScriptTrack();
					effect3.startTrack(ScriptTrack.indexOfTrack(params[6]));
					effect3.resume();
					params[6] = -1;
					GLLib.clearResource("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
					Game.playSound(56);
					updatePath();
				}
				break;
			}
			case 1:
			case 29:
			case 48:
				// While no chase starts, a non-retreating unit has a 5 percent chance on each tick
				// to begin wandering.
				if (shouldChase()) {
					if (isLocked2()) setAction(30);
					else if (isRetreating()) setAction(49);
					else if (isEvasive()) setAction(64);
					else setAction(3);
				} else if (!isRetreating() && Game.random(0, 100) < 5) {
					if (isLocked2())
						setAction(26);
					else if (isEvasive())
						setAction(64);
					else
						setAction(4);
				}
				break;
			case 2:
				// The animation is reset only when the sequence differs, so a running loop is not
				// restarted.
				if (sprite.getSequence() != params[0])
					setAnimation(params[0], -1);
				if (shouldChase()) {
					if (isLocked2()) setAction(30);
					else if (isRetreating()) setAction(49);
					else setAction(3);
				}
				break;
			case 3:
			case 30:
				if (!isEvasive())
					moveToUnit(Game.player);

				// While params[23] is positive, the unit only faces the player and chooses no new
				// action.
				if (params[23] > 0) {
					params[23]--;
					break;
				}

				// The order matters: locked units go to 37 before any aggressive, ready or
				// fortified unit is sent to 6.
				if (isLocked2())
					setAction(37);
				else if (isAggressive2() || isReady() || isFortified())
					setAction(6);
				else if (isRetreating())
					setAction(49);
				else if (isEvasive()) {
					PathNode item = findItemById(params[17]);
					if (item != null && item.type == 12) {
						activeEffect = item;
						if (activeEffect != null) activeEffect.computeCost();
						setAction(39);
					}
				} else
					setAction(5);
				break;
			case 4:
			case 26:
			case 64:
				if (shouldChase()) {
					if (isLocked2()) setAction(30);
					else if (isEvasive()) setAction(65);
					else setAction(3);
				} else {
					// If either velocity component is zero, both are re-rolled to plus or minus
					// speed, giving a diagonal such as (256, -256) when speed is 256.
					if (velX == 0 || velY == 0) {
						int speed = getSpeed();
						velX = (Game.randomBoolean() ? 1 : -1) * speed;
						velY = speed * (Game.randomBoolean() ? 1 : -1);
					}
					aimSecondary(posX + velX, posY + velY);
					// Velocity is cleared when moveByKeys returns true, so the next tick picks a
					// new diagonal.
					if (moveByKeys())
						velX = velY = 0;
					if (Game.random(0, 100) < 2) {
						if (isLocked2())
							setAction(29);
						else if (isEvasive())
							setAction(48);
						else
							setAction(1);
					}
				}
				break;
			case 5:
			case 37:
			case 50:
				// A unit near a pickup whose route is blocked, or whose target is not hostile,
				// switches to the search states instead of approaching.
				if (isNearPickup() && (!hasClearPath(posX, posY, target.posX, target.posY) || !isHostile(this, target, true))) {
					if (isLocked2())
						setAction(45);
					else if (isRetreating())
						setAction(51);
					else
						setAction(44);
				} else if (isReady() && hasClearPath(posX, posY, target.posX, target.posY)) {
					// Both coordinates above zero means a remembered point is set; -1 clears it.
					// Coming within 15 of the point starts the attack.
					if (params[34] > 0 && params[35] > 0) {
						aimSecondary(params[34], params[35]);
						if (Game.distance(params[34], params[35], posX, posY) <= 15) {
							params[34] = params[35] = -1;
							setAction(7);
						} else
							moveWithCollision(params[34], params[35], getSpeed(), 1536);
					} else {
						moveToUnit(target);
						if (Game.distanceBetween(target, this) <= 31 && isHostile(this, target, true)) {
							params[34] = params[35] = -1;
							setAction(7);
						} else if (params[34] > 0 && params[35] > 0 || Game.distanceBetween(target, this) > 64
								|| !hasLineOfSight(this, target)) {
							moveWithCollision(target.posX, target.posY, getSpeed(), 1536);
						} else {
							// Within 64 and in sight, the target's position is stored, and the
							// following ticks walk to that fixed point.
							params[34] = target.posX;
							params[35] = target.posY;
						}
					}
				} else {
					moveToUnit(target);
					if (Game.distanceBetween(target, this) <= 31 && isHostile(this, target, true)) {
						if (isLocked2()) setAction(27);
						else if (isRetreating()) setAction(52);
						else setAction(7);
					} else
						moveWithCollision(target.posX, target.posY, getSpeed(), getSpeed());
				}
				break;
			case 6:
			case 49:
				if (sprite.isFinished()) {
					// This static value is shared, so any unit finishing this state resets the
					// cooldown for all of them.
					cooldown = 64;
					if (isLocked2())
						setAction(37);
					else if (isRetreating())
						setAction(50);
					else
						setAction(5);
				}
				break;
			case 7:
			case 27:
				updateRect(2);
				// The hit test runs on every tick of the attack state, but only while allies are
				// not blocked, the target is within 33 and hostile.
				if (!Game.isBlocked(allyIds) && Game.distanceBetween(this, target) <= 33 && isHostile(this, target, true)) {
					if (isFortified() && !Game.player.isInvulnerable())
						Game.player.setState(10);
					else {
						int attackSpeed = getMoveSpeed();
						// Grab path: a 50 percent roll on a grabbable player with status 8. On
						// success the unit enters 21 and the player enters 17, and the break skips
						// the params[21] reload.
						if (isPassive() && target == Game.player && Game.player.isGrabbable() && Game.player.hasStatus(8)
								&& Game.random(0, 100) < 50 && !hasBuff()
								&& (leader2 == null || leader2.kind != 104 || leader2.params[2] != 11)) {
							issueOrder(target, attackSpeed, 8, 0, 0, 8);
							moveToUnit(Game.player);
							if (Game.player.params[4] > 0) {
								setAction(21);
								Game.player.setAttacker(this);
								Game.player.setState(17);
								Game.player.grabber = this;
							}
							break;
						}
						if (target.kind == 39) Game.playSound(23);
						issueOrder(target, attackSpeed, 8, 0, 0, 8);
						// placeAt runs only for damage above zero on the player; if params[2] has
						// dropped to zero or below, the break skips the cooldown reload and the
						// finish check.
						int damage = Game.player.absorbHit(attackSpeed);
						if (target == Game.player && damage > 0) {
							placeAt(damage, 17, -1, -1);
							if (params[2] <= 0) break;
						}
					}
					// The reloaded params[21] is what state 8 waits on before returning to idle.
					params[21] = params[22];
				}
				if (sprite.isFinished()) {
					if (isLocked2())
						setAction(29);
					else
						setAction(8);
				}
				break;
			case 8:
				if (params[21] <= 0)
					setAction(1);
				break;
			case 9:
			case 10:
			case 11:
			case 28:
				if (sprite.isFinished()) {
					if (isLocked2())
						setAction(37);
					else
						setAction(5);
				}
				break;
			case 12:
				if (isWithinRange(32))
					setAction(15);
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 31:
			case 32:
			case 34:
			case 36:
			case 54:
			case 55:
			case 57:
			case 58:
			case 62:
			case 66:
				// Rolls the drop in params[15] with a params[19] percent chance. It is skipped in
				// chapters 6 and 3 while an event is active. Both branches clear params[15], so the
				// roll happens only once.
				if (params[15] >= 0 && Game.random(0, 100) < params[19]
						&& (Game.chapterOf(Game.levelIndex) != 6 && Game.chapterOf(Game.levelIndex) != 3 || !Game.isEventActive())) {
					if (!transferTo(params[15], true)) {
						int level = updateDamageLevel();
						if (level != -1)
							queueUnits(params[15], level);
					}
					params[15] = -1;
				} else
					params[15] = -1;
				// Once the defeat animation finishes, each state is mapped to its removal state,
				// for example 13 to 17 and 34 to 35. States 15, 16, 31, 36 and 54 fall to 19.
				if (sprite.isFinished()) {
					Game.onUnitDefeated(this);
					if (leader != null && groupId >= 10000)
						leader.trySpawnEnemy(this);
					cooldown2--;
					int nextState;
					switch (state) {
					case 13:
						nextState = 17;
						break;
					case 14:
						nextState = 18;
						break;
					case 32:
						nextState = 33;
						break;
					case 34:
						nextState = 35;
						break;
					case 55:
						nextState = 56;
						break;
					case 57:
						nextState = 59;
						break;
					case 58:
						nextState = 60;
						break;
					case 62:
						nextState = 63;
						break;
					case 66:
						nextState = 67;
						break;
					default:
						nextState = 19;
						break;
					}
					setAction(nextState);
				}
				break;
			case 17:
			case 18:
			case 19:
			case 33:
			case 35:
			case 56:
			case 59:
			case 60:
			case 63:
			case 67:
				// The pre-decrement means a params[25] of 1 removes the unit on the first tick.
				if (--params[25] <= 0) {
					removeSpawned(this);
					if (isEvasive()) Game.releaseUnit(this);
					destroy();
				}
				break;
			case 20:
				updateFall();
				updateChase();
				// When prevState is 61 or 20, it is skipped so the unit does not re-enter this
				// recovery state.
				if (!hasFlag(536870912)) {
					if (prevState != 61 && prevState != 20)
						setAction(prevState);
					else if (isLocked2())
						setAction(29);
					else if (isRetreating())
						setAction(48);
					else
						setAction(1);
				}
				break;
			case 21:
				// The grab holds only while the player stays in state 17; the player is pushed to
				// 18 unless this unit has a buff.
				if (Game.player.state != 17)
					setAction(1);
				else {
					Game.player.grabber = this;
					if (!hasBuff() && Game.player.state != 18) Game.player.setState(18);
				}
				break;
			case 22:
				if (isCooldownReady() && isWithinRange(256)) setAction(1);
				break;
			case 23:
				// Pulls every overlapping kind-1 unit from another group toward this one, except
				// units that are locked, depleted, retreating, evasive, or already in states 23 to
				// 25 or 40 to 42.
				for (int i = 0; i < Game.unitCount; i++) {
					Unit other = Game.units[i];
					if (other.kind == 1 && !isDepleted(other) && other.groupId != groupId && !other.isLocked2()
							&& other.state != 23 && other.state != 24 && other.state != 25 && other.state != 41
							&& other.state != 42 && other.state != 40 && overlaps(other, 1)
							&& !other.isRetreating() && !other.isEvasive())
						other.launchToward(this);
				}
				if (isWithinRange(256))
					setAction(24);
				break;
			case 24:
				if (sprite.isFinished())
					setAction(25);
				break;
			case 25:
				updateFall();
				if (sprite.isFinished())
					setAction(1);
				break;
			case 38:
			case 39: {
				int speed = getSpeed();
				if (activeEffect != null) {
					aimSecondary(activeEffect.x, activeEffect.y);
					// Evasive units take the script id from hScore and their speed from openIndex
					// shifted into the eight-bit fraction units.
					if (isEvasive()) {
						params[6] = activeEffect.hScore;
						speed = activeEffect.openIndex << 8;
					}
				}
				// A return value of 1 from followPath ends the walk.
				if (followPath(speed, GLLib.frameDelta) == 1) {
					if (isRetreating())
						setAction(48);
					else if (isEvasive()) {
						Game.releaseUnit(this);
						destroy();
					} else
						setAction(1);

					if (params[6] > 0) {
						effect3 = new ScriptTrack();
						effect3.startTrack(ScriptTrack.indexOfTrack(params[6]));
						effect3.resume();
						params[6] = -1;
						GLLib.clearResource("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
						Game.playSound(56);
						updatePath();
					}
					params[17] = -1;
				}
				break;
			}
			case 40:
				if (sprite.isFinished()) setAction(41);
				break;
			case 41:
				// Moves the screen position from tile (params[26], params[27]) to (params[28],
				// params[29]) over params[31] steps; with 10 steps, step 5 passes half of
				// interpolateRange.
				if (params[30] <= params[31]) {
					GLLib.interpolate(Game.tileToX(params[26]), Game.tileToY(params[27]), Game.tileToX(params[28]),
							Game.tileToY(params[29]), Game.tileToX(params[28]), Game.tileToY(params[29]),
							params[30] * GLLib.interpolateRange / params[31]);
					screenX = GLLib.interpolatedX;
					screenY = GLLib.interpolatedY;
					updateScreenPosition();
					params[30]++;
				} else {
					// Landing on a tile of type 1 clears flag 512 and sets cooldown2 to 20.
					if (Game.tileTypeAt(posX >> 8, posY >> 8) == 1) {
						clearFlags(512);
						cooldown2 = 20;
					}
					setAction(42);
				}
				break;
			case 42:
				updateFall();
				if (sprite.isFinished()) {
					// A params[38] of zero disables the fall check; otherwise a drop of params[29]
					// minus params[27] at or above it calls updateState instead of a plain
					// landing.
					if (params[38] != 0 && params[29] - params[27] >= params[38])
						updateState(9999, 25, -1, false);
					else
						setAction(25);
				}
				break;
			case 44:
			case 45:
			case 51:
				if (hasLineOfSight(this, target) && hasClearPath(posX, posY, target.posX, target.posY)) {
					targetPoint = null;
					if (isLocked2()) setAction(37);
					else if (isRetreating()) setAction(50);
					else setAction(5);
				} else if (targetPoint != null) {
					// The old closedIndex is copied onto whichever node becomes targetPoint, so
					// the chosen link direction carries along the chain.
					int oldCl = targetPoint.closedIndex;
					if (Game.length(posX - targetPoint.x, posY - targetPoint.y) <= getSpeed()) {
						// Index 2 follows parentX links and 1 follows parentY links. The walk
						// keeps the last node this unit can reach and stops at the first node the
						// target has a clear path to. Type 6 nodes are not walked past, and
						// reaching the end of the chain clears targetPoint.
						if (targetPoint.closedIndex == 2) {
							targetPoint = findItemById(targetPoint.parentX);
							PathNode node = targetPoint;
							if (node != null && node.type != 6) {
								while (node != null) {
									node = findItemById(node.parentX);
									if (node == null) {
										targetPoint = null;
										break;
									}
									if (target.hasClearPath(target.posX, target.posY, node.x, node.y)) break;
									if (hasClearPath(posX, posY, node.x, node.y))
										targetPoint = node;
								}
							}
						} else if (targetPoint.closedIndex == 1) {
							targetPoint = findItemById(targetPoint.parentY);
							PathNode node = targetPoint;
							if (node != null && node.type != 6) {
								while (node != null) {
									node = findItemById(node.parentY);
									if (node == null) {
										targetPoint = null;
										break;
									}
									if (target.hasClearPath(target.posX, target.posY, node.x, node.y)) break;
									if (hasClearPath(posX, posY, node.x, node.y))
										targetPoint = node;
								}
							}
						} else
							targetPoint = null;
					}
					if (targetPoint != null) {
						targetPoint.closedIndex = oldCl;
						aimSecondary(targetPoint.x, targetPoint.y);
						moveWithCollision(targetPoint.x, targetPoint.y, getSpeed(), getSpeed());
					}
				} else
					chooseTarget();
				break;
			case 47:
				if (sprite.isFinished())
					setAction(48);
				break;
			case 52:
				if (sprite.isFinished())
					setAction(53);
				break;
			case 53:
				// The blast hits only on sprite row 0. Objects of kinds other than 0 take three
				// tenths of the move speed, so 50 becomes 15.
				if (getRow() == 0 && !isEvasive()) {
					boolean playerHit = false;
					for (int i = 0; i < Game.objectCount; i++) {
						Unit object = Game.objects[i];
						if (object != null && object != this
								&& (isTargetKind(object.kind) || object.kind == 0 || object.kind == 39 || object.kind == 11)
								&& Game.distanceBetween(this, object) <= 120 && hasLineOfSight(this, object)) {
							int attackSpeed = getMoveSpeed();
							if (object.kind != 0) attackSpeed = attackSpeed * 3 / 10;
							if (object == Game.player) {
								issueOrder(object, attackSpeed, 16, 0, 0, -1);
								playerHit = true;
							} else if (object.kind == 39) {
								if (object.isLocked()) issueOrder(object, attackSpeed, 2, 0, 0, 8);
							} else
								interactTimed(object, attackSpeed, 2, 0, 0, 8, false);
							Game.shake(4, 4, 16);
						}
					}
					// playerHit stops the player from being hit a second time when the loop has
					// already reached it.
					if (!playerHit && Game.distanceBetween(this, Game.player) <= 120 && hasLineOfSight(this, Game.player))
						issueOrder(Game.player, getMoveSpeed(), 16, 0, 0, -1);
				}
				if (sprite.isFinished()) setAction(54);
				break;
			case 61:
				updateChase();
				break;
			case 65:
				if (velX == 0 && velY == 0) {
					// Tries the direction away from the player first, then offsets 1 to 3 on both
					// sides, with a random side checked first.
					int dir = directionOf(posX - Game.player.posX, posY - Game.player.posY);
					if (!tryDirection(dir))
						for (int i = 1; i <= 3; i++) {
							int c = Game.randomBoolean() ? 1 : -1;
							if (tryDirection(dir - c * i) || tryDirection(c * i + dir))
								break;
						}
					params[37] = params[7];
				}
				aimSecondary(posX + velX, posY + velY);
				// Velocity is cleared when the next position cannot be stood on, so the next tick
				// picks a new direction.
				if (!canStandAt(posX + velX, posY + velY))
					velX = velY = 0;
				else
					updateMovement2();
				break;
			case 68:
				// The drop speed of 1024 is four whole pixels per tick in the eight-bit fraction
				// units.
				velY = 1024;
				posY += velY;
				if (posY > params[29]) {
					if (Game.tileTypeAt(posX >> 8, posY >> 8) == 1) {
						clearFlags(512);
						cooldown2 = 20;
					}
					if (params[38] != 0 && params[29] - params[27] >= params[38])
						updateState(9999, 25, -1, false);
					else
						setAction(29);
				}
				break;
			default:
				break;
			}

			// A locked unit within 54 and in sight claims nearestThreat only if it is closer than
			// the current holder; a unit that no longer qualifies releases the slot only if it
			// holds it.
			if (!isBusyState() && hasLineOfSight(this, Game.player) && isLocked2() && !Game.player.isBusy()
					&& Game.player.canBeAttackedBy(this) && Game.distanceBetween(this, Game.player) <= 54) {
				if (Game.distanceBetween(this, Game.player) < (Game.player.nearestThreat != null && Game.player.nearestThreat != this
						? Game.distanceBetween(Game.player.nearestThreat, Game.player) : Integer.MAX_VALUE))
					Game.player.nearestThreat = this;
			} else if (Game.player.nearestThreat == this)
				Game.player.nearestThreat = null;

			if (Game.player.nearestThreat == this && Game.player.state != 49)
				checkSpecialAction(116);

			updateTargeting();
		}
	}

	// Moves the player through this door once the use key is pressed inside its bounds.
	private void updateDoor() {
		// Flag 16 is set on every tick and cleared only while the door is idle and the player is
		// inside.
		setFlags(16);
		if (Game.isInside(Game.player.posX, Game.player.posY, bounds) && Game.player.isControllable()) {
			// The companion and leader2 are looked up once by the ids in params[2] and params[9],
			// then cached.
			if (params[2] > 0 && companion == null)
				companion = Game.findUnitById(params[2]);
			if (leader2 == null)
				leader2 = Game.findUnitById(params[9]);
			if (state == 0) {
				clearFlags(16);
				if (Game.isKeyPressed(16416)) {
					// The key is cleared so the same press is not handled again.
					Game.clearKey(16416);
					state = 1;
					Game.player.setDirection(params[7]);
					if (!Game.player.isBusy())
						Game.player.setState(75);
					else
						Game.player.setState(53);
				}
			} else if (state == 1) {
				// The companion plays params[3], then params[4] once, then loops params[5]; after
				// that the player plays params[6] once, and a negative params[6] skips it.
				if (companion != null && companion.getCurrentAnimation() != params[5]) {
					if (companion.getCurrentAnimation() == params[3])
						companion.setAnimation(params[4], 1);
					else if (companion.getCurrentAnimation() == params[4] && companion.sprite.isFinished())
						companion.setAnimation(params[5], -1);
				} else if (Game.player.isPlayingAnimation(params[6]) && Game.player.sprite.isFinished() || params[6] < 0) {
					Game.startTransition(4);
					state = 2;
				} else
					Game.player.playAnimation(params[6], 1);
			} else if (state == 2 && Game.isTransitionDone()) {
				Game.player.setDirection(params[8]);
				Game.player.direction = params[8];
				Game.player.posX = leader2.getAnchorX(3);
				Game.player.posY = leader2.getAnchorY(3);
				// With posX 102400, the player is at pixel 400, so the camera x becomes 0.
				Game.setCameraPosition((Game.player.posX >> 8) - 400, (Game.player.posY >> 8) - 240);
				Game.cameraOffsetX = -400;
				Game.cameraOffsetY = -240;
				if (Game.activeOverlay != null) {
					Game.activeOverlay = null;
					Game.restoreView(Game.savedView);
				}
				Game.endTransition(4);
			}
		} else
			state = 0;
	}
}
