/*
 * Keeps the per-actor state (a params slot array, bounds, position, velocity) and runs several
 * behaviours on it. These are a slide-in overlay state machine, a five-record position trail in
 * the static cooldowns buffer, obstacle-avoiding movement toward a target, random pickup drops,
 * and sprite drawing. The static enterGroup clears and rebuilds the shared actorList, costTable
 * and grid around a leader: it spawns units, shuffles them, and for elite leaders splits them into
 * score-sorted rows. removeFromGroup later nulls entries in those same structures, so it relies on
 * enterGroup having built them for the current anchorActor.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;
import java.lang.reflect.Array;

class Actor {
	int state;
	int cooldown2;
	int kind;
	/**
	 * Slot array whose meaning depends on kind and on the method reading it; in updateState2,
	 * params[0] picks the mode and params[6]/params[7] hold the current draw position.
	 */
	int[] params;
	SpriteAnimator sprite;
	SpriteAnimator effectAnimation;
	/**
	 * Holds x, y, width, height as filled by getElementBounds; updateState2 turns x and y into the
	 * centre point.
	 */
	int[] bounds = new int[4];
	int posX;
	int posY;
	int velX;
	int velY;
	int ownerId;
	int screenX;
	int screenY;
	int[] hitBox2 = null;
	/**
	 * Remembers the sideways detour moveToward chose, through closedSlot: 0 slides down, 1 up, 2
	 * right, 3 left; a successful direct step clears it.
	 */
	public Item anchorPoint = null;
	Actor anchor;

	/**
	 * Runs one tick of the overlay: state 0 measures and places it, 1 slides in, 2 waits on the
	 * params[9] timer, 3 slides back out, 4 removes it. Mode 2 only rises params[7] by 3 per tick
	 * to 40 and then goes straight to state 4.
	 */
	private void updateState2() {
		switch (state) {
			case 0:
				if (params[0] == 2) {
					params[6] = 0;
					params[7] = 0;
					bounds = GameWorld.ensureArray(bounds);
					SpriteSheetRenderer spriteSheetRenderer = effectAnimation.getSequence();
					int elementType = spriteSheetRenderer.getElementTypeAt(effectAnimation.getSequenceId(), 0);
					bounds[0] = spriteSheetRenderer.getBoundsWidth(elementType);
					bounds[1] = spriteSheetRenderer.getBoundsHeight(elementType);
				} else {
					int[] elementBounds = new int[4];
					sprite.getSequence().getElementBounds(sprite.getSequenceId(), 0, 0, elementBounds, 0);
					if (params[0] == 0) {
						// Mode 0 starts fully off the left edge and stops at x 0. Mode 1 starts at
						// 320 and stops one width inside it, so an 80-wide element runs from 320
						// to 240.
						params[2] = -elementBounds[2];
						params[4] = 0;
					} else if (params[0] == 1) {
						params[2] = 320;
						params[4] = 320 - elementBounds[2];
					}
					params[6] = params[2];
					params[7] = 240;
					bounds = GameWorld.ensureArray(bounds);
					sprite.getSequence().getElementBounds(sprite.getSequenceId(), 0, 1, bounds, 0);
					// Shifts the top-left corner to the centre: x 10 with width 20 becomes 20.
					bounds[0] += bounds[2] >> 1;
					bounds[1] += bounds[3] >> 1;
					hitBox2 = GameWorld.ensureArray(hitBox2);
					sprite.getSequence().getElementBounds(sprite.getSequenceId(), 0, 2, hitBox2, 0);
					hitBox2[0] += hitBox2[2] >> 1;
					hitBox2[1] += hitBox2[3] >> 1;
				}
				commitState(1);
				break;
			case 1:
				if (params[0] == 2) {
					params[7] += 3;
					if (params[7] >= 40) {
						commitState(4);
					}
					break;
				}
				// params[1] is the per-tick step, so mode 1 reaches its stop only if params[1] is
				// negative; the clamp to params[4] keeps an overshooting step from passing the
				// stop.
				params[6] += params[1];
				if ((params[6] > params[4] && params[0] == 0) || (params[6] < params[4] && params[0] == 1)) {
					params[6] = params[4];
					commitState(2);
					break;
				}
				break;
			case 2:
				// Counts down by GLLib.wS each tick; resetStateTimer gives state 2 a value of
				// 1536.
				params[9] -= GLLib.wS;
				if (params[9] <= 0) {
					commitState(3);
					break;
				}
				break;
			case 3:
				// Subtracting the same step reverses the slide-in, and the clamp lands exactly on
				// the start position params[2].
				params[6] -= params[1];
				if ((params[6] <= params[2] && params[0] == 0) || (params[6] >= params[2] && params[0] == 1)) {
					params[6] = params[2];
					commitState(4);
				}
				break;
			case 4:
				markRemoved();
				// Clearing activeOverlay lets the world start another overlay once this one is
				// gone.
				GameWorld.activeOverlay = null;
				break;
		}
	}

	/**
	 * The trail is five records of four ints (x, y, cell x, cell y) in slots 0-19; this drops
	 * record 0, moves records 1-4 down one, and writes the current position into record 4.
	 */
	private void shiftTrail() {
		for (int i = 0; i < 4; ++i) {
			cooldowns[i * 4] = cooldowns[(i + 1) * 4];
			cooldowns[i * 4 + 1] = cooldowns[(i + 1) * 4 + 1];
			cooldowns[i * 4 + 2] = cooldowns[(i + 1) * 4 + 2];
			cooldowns[i * 4 + 3] = cooldowns[(i + 1) * 4 + 3];
		}
		cooldowns[16] = posX;
		cooldowns[17] = posY;
		cooldowns[18] = this.getCellX();
		cooldowns[19] = this.getCellY();
	}

	/**
	 * Seeds all five records with the current position so a fresh trail holds no stale points.
	 */
	private void fillTrail() {
		for (int i = 0; i < 5; ++i) {
			cooldowns[i * 4] = posX;
			cooldowns[i * 4 + 1] = posY;
			cooldowns[i * 4 + 2] = this.getCellX();
			cooldowns[i * 4 + 3] = this.getCellY();
		}
	}

	private boolean isReady() {
		// Zero counts as ready, as does any negative value.
		return params[12] <= 0;
	}

	/**
	 * Sets params[9] to the wait for the current state and returns it; states other than 2, 5, 11
	 * and 21 get 0.
	 */
	private int resetStateTimer() {
		switch (state) {
			case 2:
				params[9] = 1536;
				break;
			case 5:
				params[9] = 4352;
				break;
			case 11:
				params[9] = 4864;
				break;
			case 21:
				params[9] = 1536;
				break;
			default:
				params[9] = 0;
				break;
		}
		return params[9];
	}

	private int getLimit() {
		return pickHitValue(this, params[3], 1);
	}

	private static boolean isHostileActive() {
		return GameWorld.getStateType(GameWorld.currentState) == 5 && !GameWorld.isInputBlocked();
	}

	private static boolean isMenuActive() {
		return GameWorld.getStateType(GameWorld.currentState) == 5;
	}

	/**
	 * Replaces the first "%s" with str: "Hi %s!" with "Bo" gives "Hi Bo!". A string without '%' is
	 * returned as is, and one whose first '%' is not followed by 's' gives "".
	 */
	static String replaceFormat(final String s, final String str) {
		String result = "";
		final int index = s.indexOf(37);
		if (index < 0) {
			result = s;
		} else {
			// The search starts at the first match, so index2 is that same first '%'.
			final int index2 = s.indexOf(37, index);
			if (s.charAt(index2 + 1) == 's') {
				result = new StringBuffer().append("").append(s.substring(0, index2)).toString();
				result = new StringBuffer().append(result).append(str).toString();
				result = new StringBuffer().append(result).append(s.substring(index2 + 2, s.length())).toString();
			}
		}
		return result;
	}

	// --- Actor grouping ---

	public static void enterGroup(final Actor leader) {
		// Clears every list, count and grid row before building, so no actor from a previous group
		// survives even if leader is null.
		Actor.actorListCount = 0;
		for (int i = 0; i < actorList.length; ++i) {
			actorList[i] = null;
		}
		for (int j = 0; j < costTable.length; ++j) {
			costTable[j] = 0;
		}
		if (grid != null) {
			for (int k = 0; k < grid.length; ++k) {
				for (int l = 0; l < grid[k].length; ++l) {
					grid[k][l] = null;
				}
				grid[k] = null;
			}
			grid = null;
		}
		// A null leader still replaces anchorActor, which makes removeFromGroup do nothing until
		// the next group.
		Actor.anchorActor = leader;
		if (leader != null) {
			Actor.anchorActor.params[2]--;
			Actor.hoverIndex = Actor.counterValue;
			// A group entered while groupDepth is above zero counts as a re-entry; the depth is
			// raised only after this check.
			if (Actor.groupDepth > 0) {
				GameWorld.onGroupReentered();
			}
			if (GameWorld.getStateType(GameWorld.currentState) != 14 && GameWorld.isEventEnabled()) {
				GameWorld.triggerEvent(53);
			}
			++Actor.groupDepth;
			Actor actor = Actor.anchorActor;
			int firstType = -1;
			// The lowest type whose bit is set in the leader's params[7] starts with params[3]
			// units; every other type stays at zero.
			for (int type = 0; type < Actor.costTable.length; ++type) {
				if (hasBits(actor.params[7], 1 << type)) {
					Actor.costTable[type] = actor.params[3];
					firstType = type;
					break;
				}
			}
			if (firstType != -1) {
				if (weightedScore() < actor.params[0]) {
					// move units from the first allowed type to later allowed types until the total matches
					int limit = Actor.costTable.length;
					// Each pass moves one unit at a time into the later allowed types. A move that
					// overshoots params[0] is undone and lowers limit to that type, so later types
					// are no longer tried. Passes repeat until the score hits params[0] exactly,
					// every type below limit is disallowed, or limit falls to firstType + 1.
					redistribute:
					while (true) {
						int type = firstType + 1;
						int skipped = 0;
						while (true) {
							if (type < limit) {
								if (!hasBits(actor.params[7], 1 << type)) {
									++skipped;
									++type;
									continue;
								}
								--Actor.costTable[firstType];
								++Actor.costTable[type];
								if (weightedScore() > actor.params[0]) {
									++Actor.costTable[firstType];
									--Actor.costTable[type];
									limit = type;
								} else if (weightedScore() != actor.params[0]) {
									++type;
									continue;
								}
							}
							if (skipped != limit - (firstType + 1) && firstType + 1 != limit && weightedScore() != actor.params[0]) {
								break;
							}
							break redistribute;
						}
					}
				} else {
					// Integer division sets the count: a target of 30 with a unit cost of 4 gives
					// 7 units.
					Actor.costTable[firstType] = actor.params[0] / GameTables.unitCosts[firstType];
				}
				for (int type = 0; type < Actor.costTable.length; ++type) {
					for (int count = 0; count < Actor.costTable[type]; ++count) {
						final int cost = actor.params[12];
						Actor spawned;
						// Type 0 picks creature 0 or 1 at random, types 5 and 6 both make a cursor
						// entity, and types past 6 spawn nothing.
						switch (type) {
							case 0:
								spawned = Actor.createCreature(actor.posX, actor.posY, GameWorld.randomRange(0, 1));
								break;
							case 1:
								spawned = Actor.createCreature(actor.posX, actor.posY, 2);
								break;
							case 2:
								spawned = Actor.createCreature(actor.posX, actor.posY, 5);
								break;
							case 3:
								spawned = Actor.createCreature(actor.posX, actor.posY, 1);
								break;
							case 4:
								spawned = Actor.spawnEffect(actor.posX, actor.posY, 0);
								break;
							case 5:
								spawned = Actor.createCursorEntity(actor.posX, actor.posY);
								break;
							case 6:
								spawned = Actor.createCursorEntity(actor.posX, actor.posY);
								break;
							default:
								spawned = null;
								break;
						}
						setStatForKind(spawned, cost);
						spawned.ownerId = nextId();
						spawned.addFlags(52);
						// The hit value comes from the leader's params[11] plus baseOffset, passed
						// through computeLevel with 9.
						final int hitValue = pickHitValue(spawned, GameWorld.computeLevel(actor.params[11] + Actor.baseOffset, 9), 0);
						if (spawned != null) {
							// Each kind keeps the hit value in different slots; kind 41 goes
							// through setCountdown, and params[2] then copies params[1].
							switch (spawned.kind) {
								case 1:
									spawned.params[2] = hitValue;
									spawned.params[4] = spawned.params[2];
									break;
								case 22:
									spawned.params[1] = hitValue;
									spawned.params[2] = spawned.params[1];
									break;
								case 41:
									spawned.setCountdown(hitValue);
									spawned.params[2] = spawned.params[1];
									break;
								default:
									break;
							}
						}
						// Spawns beyond actorList's capacity are still created but are not tracked
						// or grouped.
						if (spawned != null && Actor.actorListCount < Actor.actorList.length) {
							Actor.actorList[Actor.actorListCount] = spawned;
							++Actor.actorListCount;
						}
					}
				}
				// Swaps each slot with a randomly chosen slot anywhere in the filled range.
				for (int n = 0; n < Actor.actorListCount; ++n) {
					final int swapIndex = GameWorld.randomRange(0, Actor.actorListCount - 1);
					final Actor swapped = Actor.actorList[n];
					Actor.actorList[n] = Actor.actorList[swapIndex];
					Actor.actorList[swapIndex] = swapped;
				}
				if (actor.isElite()) {
					// params[14] is the grid row removeFromGroup searches, so it is reset to row 0
					// here.
					actor.params[14] = 0;
					final int groupCount = actor.params[15];
					// perGroup is at least 1, so fewer alive than params[15] leaves the later groups
					// empty. Example: 10 alive in 3 groups gives 3 per group, and the last group is
					// sized 10 % 3 + 3 = 4.
					final int perGroup = Math.max(1, countAlive() / groupCount);
					// each row: first index, member count, summed score
					final int[][] groups = (int[][]) Array.newInstance(Integer.TYPE, groupCount, 3);
					int filled = 0;
					int groupIndex = 0;
					for (int n = 0; n < Actor.actorListCount; ++n) {
						final Actor member = Actor.actorList[n];
						++filled;
						// A new group begins at each multiple of perGroup until groupCount groups
						// have begun; members after that stay in the last group.
						if (n % perGroup == 0 && n / perGroup < groupCount) {
							if (groupIndex < groupCount - 1 && n > 0) {
								++groupIndex;
								filled = 0;
							}
							groups[groupIndex][0] = n;
							if (groupIndex < groupCount - 1) {
								groups[groupIndex][1] = perGroup;
							} else {
								// The last group's size is computed from countAlive, not from
								// actorListCount.
								groups[groupIndex][1] = countAlive() % groupCount + perGroup;
							}
						}
						final int[] group = groups[groupIndex];
						final int previous = group[2];
						int score;
						// Kind 1 scores 1 when mode zero or mode one is ready; otherwise it scores
						// 3 if engaged, 4 if mode five is ready, else 5.
						switch (member.kind) {
							case 1:
								score = !member.isModeZeroReady() && !member.isModeOneReady()
										? member.isEngaged() ? 3 : member.isModeFiveReady() ? 4 : 5
										: 1;
								break;
							case 22:
								score = 6;
								break;
							case 41:
								score = 15;
								break;
							default:
								score = 0;
								break;
						}
						group[2] = score + previous;
					}
					// Exchanges whole rows so groups end in ascending order of summed score:
					// totals 9, 4, 6 become 4, 6, 9.
					for (int first = 0; first < groups.length - 1; ++first) {
						for (int second = first + 1; second < groups.length; ++second) {
							if (groups[first][2] > groups[second][2]) {
								final int start = groups[first][0];
								final int size = groups[first][1];
								final int total = groups[first][2];
								groups[first][0] = groups[second][0];
								groups[first][1] = groups[second][1];
								groups[first][2] = groups[second][2];
								groups[second][0] = start;
								groups[second][1] = size;
								groups[second][2] = total;
							}
						}
					}
					// Each row copies a consecutive slice of actorList; groups that never began
					// keep start 0 and size 0 and become empty rows.
					Actor.grid = new Actor[groupCount][];
					for (int row = 0; row < groups.length; ++row) {
						int source = groups[row][0];
						Actor.grid[row] = new Actor[groups[row][1]];
						for (int column = 0; column < groups[row][1]; ++column) {
							Actor.grid[row][column] = Actor.actorList[source];
							++source;
						}
					}
				}
			}
		}
	}

	/**
	 * Nulls only the first matching slot and leaves actorListCount as it is, so holes remain. For
	 * an elite anchor, only grid row params[14] is searched.
	 */
	private static void removeFromGroup(final Actor actor) {
		if (actor != null && Actor.anchorActor != null) {
			int i = 0;
			while (i < Actor.actorListCount) {
				if (Actor.actorList[i] == actor) {
					Actor.actorList[i] = null;
					break;
				} else {
					++i;
				}
			}
			if (Actor.anchorActor.isElite()) {
				final int row = Actor.anchorActor.params[14];
				for (int j = 0; j < Actor.grid[row].length; ++j) {
					if (Actor.grid[row][j] == actor) {
						Actor.grid[row][j] = null;
						break;
					}
				}
			}
		}
	}

	private void trySummon(final Actor actor) {
		// params[10] is the drop chance on the 0 to 100 scale returned by randomRange.
		if (GameWorld.randomRange(0, 100) < params[10]) {
			GameWorld.initPool(totalWeight());
			// Each of the low ten bits set in params[9] whose type is available adds
			// getCooldown(i) copies to the pool, so that value acts as its weight.
			for (int i = 0; i < 10; ++i) {
				if (hasBits(params[9], 1 << i) && isAvailable(i)) {
					for (int count = getCooldown(i), j = 0; j < count; ++j) {
						GameWorld.addToPool(new Integer(i));
					}
				}
			}
			if (GameWorld.poolSize() > 0) {
				final int iconOffset = getIconOffset((Integer) GameWorld.pickFromPool());
				final Actor spawnPickup = Actor.spawnPickup(actor.posX, actor.posY, iconOffset);
				// A pickup from an actor flagged 512 carries the flag too and starts with
				// cooldown2 at 70.
				if (spawnPickup != null && actor.hasFlag(512)) {
					spawnPickup.addFlags(512);
					spawnPickup.cooldown2 = 70;
				}
			}
		}
	}

	/**
	 * Returns true when already at the target, within range, or after moving; returns false only
	 * when blocked with no detour found.
	 */
	private boolean moveToward(final int targetX, final int targetY, final int speed, final int range) {
		boolean result;
		if (posX == targetX && posY == targetY) {
			result = true;
		} else {
			final int dx = targetX - posX;
			final int dy = targetY - posY;
			final int angle = GLLib.B(dx, dy);
			// Velocity is the angle's direction scaled by speed and shifted right by 8.
			velX = GLLib.U(angle) * speed >> 8;
			velY = GLLib.T(angle) * speed >> 8;
			if (anchor != null && anchor.kind == 104 && anchor.params[2] == 11) {
				velY += GLLib.P(anchor.params[7]);
				// An engaged kind-1 actor in params[7] modes 0, 1 or 7 is not pushed downward by
				// the anchor's extra vertical velocity.
				if (kind == 1 && isEngaged() && (params[7] == 0 || params[7] == 1 || params[7] == 7) && velY > 0) {
					velY = 0;
				}
			}
			// The range test uses the distance before moving, and zeroes velocity so nothing moves
			// this tick.
			if (GameWorld.distance(dx, dy) <= range) {
				velX = 0;
				velY = 0;
				result = true;
			} else {
				if (canStandAt(posX + velX, posY + velY)) {
					posX += velX;
					posY += velY;
					anchorPoint = null;
					result = true;
				} else if (velY != 0 && speed <= GLLib.W(posY - targetY) && (anchorPoint == null || (anchorPoint.closedSlot != 0 && anchorPoint.closedSlot != 1))) {
					if (velX != 0 && speed <= GLLib.W(posX - targetX) && (anchorPoint == null || (anchorPoint.closedSlot != 2 && anchorPoint.closedSlot != 3))) {
						// velX * speed / |velX| is a full step of speed in velX's direction: velX
						// -3 with speed 5 gives -5. Single-axis steps come first, then the two
						// mirrored diagonals.
						if (canStandAt(posX + velX * speed / GLLib.W(velX), posY)) {
							posX += velX * speed / GLLib.W(velX);
							result = true;
						} else if (canStandAt(posX, posY + velY * speed / GLLib.W(velY))) {
							posY += velY * speed / GLLib.W(velY);
							result = true;
						} else if (canStandAt(posX + velX, posY - velY)) {
							posX += velX;
							posY -= velY;
							result = true;
						} else if (canStandAt(posX - velX, posY + velY)) {
							posX -= velX;
							posY += velY;
							result = true;
						} else {
							result = false;
						}
					} else {
						if (canStandAt(posX, posY + velY * speed / GLLib.W(velY))) {
							posY += velY * speed / GLLib.W(velY);
							anchorPoint = null;
							return true;
						}
						if (anchorPoint == null) {
							// probe left, then right, for a column from which the vertical step is free
							int probeX = posX;
							int tries = 0;
							int dir;
							boolean foundLeft;
							boolean tryRight;
							// Each probe walks up to 20 steps of speed and stops at a blocked
							// column. A free column on the left sets dir to -1; otherwise the
							// right side is probed.
							while (true) {
								++tries;
								probeX -= speed;
								if (!canStandAt(probeX, posY)) {
									dir = 1;
									tryRight = true;
									foundLeft = false;
									break;
								}
								if (canStandAt(probeX, posY + velY * speed / GLLib.W(velY))) {
									dir = -1;
									tryRight = false;
									foundLeft = true;
									break;
								}
								if (tries >= 20) {
									dir = 1;
									tryRight = true;
									foundLeft = false;
									break;
								}
							}
							probeX = posX;
							int rightTries = 0;
							while (tryRight) {
								++rightTries;
								probeX += speed;
								if (!canStandAt(probeX, posY)) {
									tryRight = false;
									break;
								}
								if (canStandAt(probeX, posY + velY * speed / GLLib.W(velY))) {
									dir = 1;
									break;
								}
								if (rightTries >= 20) {
									tryRight = false;
									break;
								}
							}
							if (!foundLeft && !tryRight) {
								result = false;
							} else {
								anchorPoint = new Item();
								if (dir == 1) {
									anchorPoint.closedSlot = 2;
								} else if (dir == -1) {
									anchorPoint.closedSlot = 3;
								}
								// Only one step is taken now; later calls keep sliding by
								// closedSlot without a canStandAt check until a direct or
								// single-axis step succeeds.
								posX = dir * speed + posX;
								result = true;
							}
						} else if (anchorPoint.closedSlot == 2) {
							posX += speed;
							result = true;
						} else {
							// Any closedSlot other than 2 or 3 clears the detour and reports
							// success without moving.
							if (anchorPoint.closedSlot != 3) {
								anchorPoint = null;
								return true;
							}
							posX -= speed;
							result = true;
						}
					}
				} else {
					// Horizontal counterpart: tries one full x step, else probes up and then down
					// for a row where that step is free, recording up as closedSlot 1 and down as
					// closedSlot 0.
					if (canStandAt(posX + velX * speed / GLLib.W(velX), posY)) {
						posX += velX * speed / GLLib.W(velX);
						anchorPoint = null;
						return true;
					}
					if (anchorPoint == null) {
						// probe up, then down, for a row from which the horizontal step is free
						int probeY = posY;
						int tries = 0;
						int dir;
						boolean foundUp;
						boolean tryDown;
						while (true) {
							++tries;
							probeY -= speed;
							if (!canStandAt(posX, probeY)) {
								dir = 1;
								tryDown = true;
								foundUp = false;
								break;
							}
							if (canStandAt(posX + velX * speed / GLLib.W(velX), probeY)) {
								dir = -1;
								tryDown = false;
								foundUp = true;
								break;
							}
							if (tries >= 20) {
								dir = 1;
								tryDown = true;
								foundUp = false;
								break;
							}
						}
						probeY = posY;
						int downTries = 0;
						while (tryDown) {
							++downTries;
							probeY += speed;
							if (!canStandAt(posX, probeY)) {
								tryDown = false;
								break;
							}
							if (canStandAt(posX + velX * speed / GLLib.W(velX), probeY)) {
								dir = 1;
								break;
							}
							if (downTries >= 20) {
								tryDown = false;
								break;
							}
						}
						if (!foundUp && !tryDown) {
							result = false;
						} else {
							anchorPoint = new Item();
							if (dir == 1) {
								anchorPoint.closedSlot = 0;
							} else if (dir == -1) {
								anchorPoint.closedSlot = 1;
							}
							posY = dir * speed + posY;
							result = true;
						}
					} else if (anchorPoint.closedSlot == 0) {
						posY += speed;
						result = true;
					} else {
						if (anchorPoint.closedSlot != 1) {
							anchorPoint = null;
							return true;
						}
						posY -= speed;
						result = true;
					}
				}
				// Velocity is zeroed after every blocked-path outcome, so a later tick does not
				// reuse it.
				velX = 0;
				velY = 0;
			}
		}
		return result;
	}

	private void moveToPoint(final int x, final int y, final int speed) {
		applyAreaEffect2(x, y, speed, true);
	}

	private void snapToTarget(final Actor actor) {
		if (actor != null) {
			this.updateCoverAngle(actor.posX, actor.posY);
		}
	}

	private boolean moveStrict(final int targetX, final int targetY, final int speed) {
		// The arrival range is 28672 >> 2, which is 7168.
		return this.moveToward(targetX, targetY, speed, 28672 >> 2);
	}

	/**
	 * Moves without any collision test and snaps to the target once the remaining gap on the
	 * dominant axis is within one step. For example, velX 6 and velY 2 with 5 left in x snaps.
	 */
	private boolean stepTowards(final int targetX, final int targetY, final int speed) {
		boolean arrived = false;
		if (posX == targetX && posY == targetY) {
			arrived = true;
		} else {
			final int angle = GLLib.B(targetX - posX, targetY - posY);
			velX = GLLib.U(angle) * speed >> 8;
			velY = GLLib.T(angle) * speed >> 8;
			if ((GLLib.W(velX) > GLLib.W(velY) && GLLib.W(posX - targetX) <= GLLib.W(velX)) || (GLLib.W(velX) <= GLLib.W(velY) && GLLib.W(posY - targetY) <= GLLib.W(velY))) {
				posX = targetX;
				posY = targetY;
				arrived = true;
				velX = 0;
				velY = 0;
			} else {
				arrived = false;
				posX += velX;
				posY += velY;
				velX = 0;
				velY = 0;
			}
		}
		return arrived;
	}

	/**
	 * Tile type 2 always gives -1, mode 0 needs tile type 12, and on tile type 12 mode 1 becomes 0
	 * while mode 2 becomes -1; every other case keeps mode.
	 */
	private static int pickAttackMode(final int tileX, final int tileY, final int mode) {
		int result;
		if (GameWorld.getTileType(tileX, tileY) == 2) {
			result = -1;
		} else if (mode == 0 && GameWorld.getTileType(tileX, tileY) != 12) {
			result = -1;
		} else if (mode == 1 && GameWorld.getTileType(tileX, tileY) == 12) {
			result = 0;
		} else if (mode == 2 && GameWorld.getTileType(tileX, tileY) == 12) {
			result = -1;
		} else {
			result = mode;
		}
		return result;
	}

	private void drawSprite(final Graphics graphics) {
		if (isSelectable() && GameWorld.sprites[13] != null && sprite != null) {
			int frame = -1;
			switch (kind) {
				case 0:
				case 1:
				case 12:
				case 14:
					frame = 0;
					break;
				case 41:
					frame = 2;
					break;
				case 22:
					frame = 0;
					break;
				case 4:
					// A kind-4 actor is drawn only when its object type, looked up by params[0],
					// is 17 or 0.
					final int objectType = GameWorld.objectTypes[params[0]];
					if (objectType == 17 || objectType == 0) {
						frame = 0;
						break;
					}
					frame = -1;
					break;
			}
			if (frame >= 0) {
				// Draws at the screen position, then records the same element's rectangle at the
				// world position in drawBox and marks historyDirty.
				GameWorld.sprites[13].drawElementAt(graphics, frame, 0, screenX, screenY, sprite.drawFlags);
				drawSpriteRect(GameWorld.sprites[13], Actor.drawBox, frame, 0, posX, posY, sprite.drawFlags);
				Actor.historyDirty = true;
			}
		}
	}

	// --- Static fields ---
	private static Actor[][] grid;
	/**
	 * Counts calls to enterGroup with a leader; it is compared with zero to detect a re-entry.
	 */
	private static int groupDepth;
	static Actor anchorActor;
	private static Actor[] actorList;
	private static int counterValue;
	private static int actorListCount;
	private static int hoverIndex;
	/**
	 * One unit count per type index; enterGroup fills it, and spawning reads it type by type.
	 */
	private static int[] costTable;
	private static boolean historyDirty;
	/**
	 * Trail buffer of five four-int records used by shiftTrail and fillTrail; it needs at least 20
	 * slots.
	 */
	private static int[] cooldowns;
	/**
	 * Scratch rectangle that drawSprite passes to drawSpriteRect.
	 */
	private static int[] drawBox = new int[4];
	static int baseOffset;
}
