/*
 * Runs the per-frame behaviour of map units, with the meaning of the shared params array set by
 * the unit's kind or by params[0]. updateCombat makes trigger zones redirect the player, the
 * partner and kind-1 units. updateTargetScan and updateStateActions step animation columns and
 * test overlaps. updateMovement2 drives beam emitters through a four-state cycle, and
 * updateSpawner cycles a spawner through three phases. All of them read and change other units
 * through GameWorld's static player, partner, units and objects arrays.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
	static int firstCounter;
	static int secondCounter;
	/**
	 * Set to 0 just before a siege-ready kind-7 unit is replaced in a type-9 zone; resetCounters
	 * does not clear it.
	 */
	private static int triggerCounter;

	int state;
	int kind;
	int posX;
	int posY;
	/**
	 * Index meanings depend on the unit type. In trigger zones params[3] is a direction 0..3,
	 * params[4] and params[5] are the destination passed on to moved units, and params[6] counts
	 * consecutive frames the player has stayed inside.
	 */
	int[] params;
	int[] bounds2;
	int[] attackMask;
	int cooldown2;
	TileMapRenderer mainAnim;
	TileMapRenderer effectAnim;
	TileMapRenderer secondaryAnim;
	Unit leader2;
	Unit spawnedUnit;
	/**
	 * Read as left, top, right, bottom: widths elsewhere are taken as rect[2] - rect[0].
	 */
	int[] bounds = new int[4];
	private boolean active = true;

	/**
	 * Does nothing while the player is in map mode. Zone types 6, 7 and 8 launch things in
	 * direction params[3], and type 9 acts only on units whose leader2 is a special-case kind-104
	 * unit.
	 */
	private void updateCombat() {
		Unit target;
		PlayerCharacter player;
		if (!GameWorld.player.isMapMode()) {
			switch (this.params[0]) {
			case 6:
			case 7:
			case 8:
				player = GameWorld.player;
				if (player.state == 3 || player.state == 2 || player.state == 6
						|| player.state == 7) {
					// The player must stay inside the zone for more than 3 frames in a row.
					// params[6] reaches 4 on the fourth frame, and the matching key must also be
					// held.
					if (canReach(this, GameWorld.player)
							&& GameWorld.containsPoint(player.posX, player.posY, this.bounds)
							&& !GameWorld.player.isInvisible()) {
						player.setKeepVelocity(false);
						this.params[6]++;
						// Below progress level 4 no key counts as held. Directions 0, 1, 2 and 3
						// need key masks 8192, 4096, 1024 and 2048.
						boolean keyHeld = GameWorld.progressLevel > 3
								&& (this.params[3] == 0
								&& GameWorld.isKeyHeld(8192)
								|| this.params[3] == 1
								&& GameWorld.isKeyHeld(4096)
								|| this.params[3] == 2
								&& GameWorld.isKeyHeld(1024)
								|| this.params[3] == 3
								&& GameWorld.isKeyHeld(2048));

						if (keyHeld && this.params[6] > 3) {
							GameWorld.playSound(22);
							// Type 6 accepts directions 2, 0 and 1, type 7 accepts 3, 0 and 1, and
							// type 8 accepts all four. The facings are 2→0, 3→4, 0→2 and 1→6; for
							// an unaccepted direction only the sound plays.
							if (this.params[0] == 6) {
								if (this.params[3] == 2 || this.params[3] == 0
										|| this.params[3] == 1) {
									if (this.params[3] == 2) {
										player.setFacing(0);
									} else if (this.params[3] == 0) {
										player.setFacing(2);
									} else if (this.params[3] == 1) {
										player.setFacing(6);
									}

									// Only the type-6 launch sets the player's cooldown; types 7
									// and 8 leave it as it was.
									player.cooldown2 = 70;
									player.setOffset(this.params[4],
											this.params[5]);
									player.setState(25);
								}
							} else if (this.params[0] == 7) {
								if (this.params[3] == 3 || this.params[3] == 0
										|| this.params[3] == 1) {
									if (this.params[3] == 3) {
										player.setFacing(4);
									} else if (this.params[3] == 0) {
										player.setFacing(2);
									} else if (this.params[3] == 1) {
										player.setFacing(6);
									}

									player.setOffset(this.params[4],
											this.params[5]);
									player.setState(28);
								}
							} else if (this.params[0] == 8) {
								if (this.params[3] == 2) {
									player.setFacing(0);
								} else if (this.params[3] == 3) {
									player.setFacing(4);
								} else if (this.params[3] == 0) {
									player.setFacing(2);
								} else if (this.params[3] == 1) {
									player.setFacing(6);
								}

								player.setState(31);
							}
						}
					} else {
						// The frame count restarts only when the player is in one of the four
						// checked states but out of reach or visible range. Other states leave it
						// untouched.
						this.params[6] = 0;
					}
				}

				// Unlike the player, the partner needs no frame count and no key. Its facing
				// params[2] must already match the zone direction by the same mapping, so facing 0
				// goes with direction 2, 2 with 0, 4 with 3, and 6 with 1.
				target = GameWorld.partner;
				if (target != null
						&& target.kind == 14
						&& (target.state == 4 || target.state == 5)
						&& canReach(this, target)
						&& GameWorld.containsPoint(target.posX, target.posY, this.bounds)
						&& (target.params[6] == 2 || target.params[6] == 4)) {
					boolean matches = false;
					switch (target.params[2]) {
					case 0:
						matches = this.params[3] == 2;
						break;
					case 2:
						matches = this.params[3] == 0;
						break;
					case 4:
						matches = this.params[3] == 3;
						break;
					case 6:
						matches = this.params[3] == 1;
					}

					if (matches) {
						GameWorld.playSound(22);
						if (this.params[0] == 6) {
							if (this.params[3] == 2 || this.params[3] == 0
									|| this.params[3] == 1) {
								if (this.params[3] == 2) {
									target.params[2] = 0;
								} else if (this.params[3] == 0) {
									target.params[2] = 2;
								} else if (this.params[3] == 1) {
									target.params[2] = 6;
								}

								target.cooldown2 = 70;
								updateSharedPosition(this.params[4],
										this.params[5]);
								// Zone types 6, 7 and 8 put the partner into stances 6, 9 and 12.
								target.setStance(6);
							}
						} else if (this.params[0] == 7) {
							if (this.params[3] == 3 || this.params[3] == 0
									|| this.params[3] == 1) {
								if (this.params[3] == 3) {
									target.params[2] = 4;
								} else if (this.params[3] == 0) {
									target.params[2] = 2;
								} else if (this.params[3] == 1) {
									target.params[2] = 6;
								}

								updateSharedPosition(this.params[4],
										this.params[5]);
								target.setStance(9);
							}
						} else if (this.params[0] == 8) {
							if (this.params[3] == 2) {
								target.params[2] = 0;
							} else if (this.params[3] == 3) {
								target.params[2] = 4;
							} else if (this.params[3] == 0) {
								target.params[2] = 2;
							} else if (this.params[3] == 1) {
								target.params[2] = 6;
							}

							target.setStance(12);
						}
					}
				}

				// Only type-7 zones pull kind-1 units. A unit qualifies when its facing params[7]
				// is 4 for direction 3, 6 for direction 1 or 2 for direction 0; direction 2 moves
				// no unit.
				if (this.params[0] == 7) {
					for (int i = 0; i < GameWorld.unitCount; ++i) {
						target = GameWorld.units[i];
						if (target.kind == 1 && !isDepleted(target)
								&& canReach(this, target) && !target.isLocked2()
								&& !target.isEvasive()
								&& GameWorld.containsPoint(target.posX, target.posY, this.bounds)
								&& (target.state == 4 || target.state == 5 || target.state == 44)) {
							if (this.params[3] == 3) {
								if (target.params[7] == 4) {
									if (target.isRetreating()) {
										// Retreating units get this order instead of being moved
										// by action 40.
										issueOrder(target, 9999, 17, 0, 0, -1);
									} else {
										target.setAction(40);
										target.updateGridPosition(this.params[4],
												this.params[5]);
									}
								}
							} else if (this.params[3] == 1) {
								if (target.params[7] == 6) {
									if (target.isRetreating()) {
										issueOrder(target, 9999, 17, 0, 0, -1);
									} else {
										target.setAction(40);
										target.updateGridPosition(this.params[4],
												this.params[5]);
									}
								}
							} else if (this.params[3] == 0
									&& target.params[7] == 2) {
								if (target.isRetreating()) {
									issueOrder(target, 9999, 17, 0, 0, -1);
								} else {
									target.setAction(40);
									target.updateGridPosition(this.params[4],
											this.params[5]);
								}
							}
						}
					}
				}
				break;
			case 9:
				player = GameWorld.player;
				// The state-24 guard keeps the drop from restarting while the player is already
				// falling.
				if (player.state != 24 && !player.isInFinalPhase()
						&& !player.isInWarp()) {
					if (canReach(this, player)
							&& player.leader2 != null
							&& player.leader2.kind == 104
							&& player.leader2.isSpecialCase()
							&& GameWorld.containsPoint(player.posX, player.posY, this.bounds)) {
						this.params[6]++;
						if (this.params[6] > 3) {
							player.setFacing(4);
							// The fall limit comes from the zone's params[5], converted to fixed
							// point.
							PlayerCharacter.setFallHeightLimit(GLLib
									.toFixed(this.params[5]));
							player.setState(24);
						}
					} else {
						this.params[6] = 0;
					}
				}

				// Scans every unit for three cases: kind-1 units are dropped, kind-15 units are
				// set or removed, and kind-7 units are replaced by a spawn at the zone.
				for (int i = 0; i < GameWorld.unitCount; ++i) {
					target = GameWorld.units[i];
					if (target.kind == 1 && !isDepleted(target)
							&& !target.isEvasive()
							&& GameWorld.containsPoint(target.posX, target.posY, this.bounds)
							&& target.leader2 != null
							&& target.leader2.kind == 104
							&& target.leader2.isSpecialCase()
							&& target.state != 40 && target.state != 41
							&& target.state != 68 && !target.isBusyState()) {
						if (target.isRetreating()) {
							issueOrder(target, 9999, 17, 0, 0, -1);
						} else {
							target.setMotionType(4);
							if (target.isLocked2()) {
								target.setAction(68);
							} else {
								target.setAction(40);
							}

							// When params[5] is 0 the product is 0, so the fallback 92160 is
							// stored instead. Units already in states 40, 41 or 68 were skipped
							// above, so this runs once per drop.
							int angle = GLLib.toFixed(this.params[5] * 36);
							if (angle == 0) {
								target.params[38] = 92160;
							} else {
								target.params[38] = angle;
							}

							target.updateGridPosition(this.params[4], 0);
						}
					} else if (target.kind == 15
							&& GameWorld.containsPoint(target.posX, target.posY, this.bounds)
							&& target.leader2 != null && target.leader2.kind == 104
							&& target.leader2.isSpecialCase()) {
						// The same zero test on params[5] decides between setting params[2] to 1
						// and destroying the unit.
						if (GLLib.toFixed(this.params[5] * 36) == 0) {
							target.params[2] = 1;
						} else {
							target.destroy();
						}
					} else if (target.kind == 7
							&& (target.isSiegeReady() || target.isBusy())
							&& GameWorld.containsPoint(target.posX, target.posY, this.bounds)
							&& target.leader2 != null && target.leader2.kind == 104
							&& target.leader2.isSpecialCase()) {
						target.destroy();
						// isBusy is tested first, so a unit that is both busy and siege-ready
						// spawns variant 0.
						if (target.isBusy()) {
							spawnAt(this.posX, this.posY, -1, true, true, false, 0);
						} else if (target.isSiegeReady()) {
							triggerCounter = 0;
							spawnAt(this.posX, this.posY, -1, true, true, false, 1);
						}
					}
				}
			}
		}

	}

	/**
	 * Acts only when params[0] is 14, branching on the current animation column.
	 */
	private void updateTargetScan() {
		switch (this.params[0]) {
		case 14:
			switch (this.getColumn()) {
			case 2:
			case 12:
				// On frame 3 of columns 2 and 12, onDestroyed(false) is called once for each
				// overlapping object not of types 8, 9, 20, 21 or 16. Of those objects, only the
				// ones not of types 25, 1, 6 or 7 get state 2.
				if (this.isOnFrame(3)) {
					for (int i = 0; i < GameWorld.objectCount; ++i) {
						Unit object = GameWorld.objects[i];
						if (object != null
								&& object.state != 2
								&& object.params[0] != 8
								&& object.params[0] != 9
								&& object.params[0] != 20
								&& object.params[0] != 21
								&& object.params[0] != 16
								&& GameWorld.overlapsRect(object, this.bounds)) {
							this.onDestroyed(false);
							if (object.params[0] != 25
									&& object.params[0] != 1
									&& object.params[0] != 6
									&& object.params[0] != 7) {
								object.state = 2;
							}
						}
					}
				}
				return;
			case 4:
				// Calls updateRect(0) while attackMask is still null, ahead of the intersection
				// test that reads it.
				if (this.attackMask == null) {
					this.updateRect(0);
				}

				if (this.isOnFrame(3)
						&& GameWorld.rectsIntersect(GameWorld.player.bounds2, this.attackMask)) {
					this.onDestroyed(true);
				}

				return;
			case 9:
				// Columns 9 and 10 hand over to animations 10 and 12 once the current one
				// finishes.
				if (this.mainAnim.isFinished()) {
					this.setAnimation(10, 1);
				}

				return;
			case 10:
				if (this.mainAnim.isFinished()) {
					this.setAnimation(12, -1);
				}

				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	/**
	 * Kinds one and three always pass. Other units need their own state in 1..3 and the same from
	 * the kind-20 unit of group params[6]; a missing group unit counts as passing.
	 */
	private boolean isFormationCompatible() {
		boolean compatible = false;
		if (!this.isKindOne() && !this.isKindThree()) {
			int selfIdle = this.state == 2 || this.state == 3 || this.state == 1 ? 1
					: 0;
			Unit groupUnit = findKindTwentyByGroup(this.params[6]);
			int groupIdle = groupUnit != null ? (groupUnit.state == 2 || groupUnit.state == 3
					|| groupUnit.state == 1 ? 1 : 0) : 1;
			compatible = selfIdle != 0 && groupIdle != 0;
		} else {
			compatible = true;
		}

		return compatible;
	}

	/**
	 * Distances are rounded from fixed point before comparison, and player flag 512 is required in
	 * every case. For direction 0 or 4, dx 700 and dy 100 pass because dy < 216 and dx < 720;
	 * directions 2 and 6 swap the axes. Other directions rely on the flag alone.
	 */
	private boolean isWithinScreenDistance() {
		int distanceX = GLLib
				.roundFixed(GLLib.absValue(this.posX - GameWorld.player.posX));
		int distanceY = GLLib
				.roundFixed(GLLib.absValue(this.posY - GameWorld.player.posY));
		boolean inRange = GameWorld.player.hasFlag(512);
		switch (this.params[1]) {
		case 0:
		case 4:
			inRange = (distanceY < 216 && distanceX < 720) & inRange;
			break;
		case 2:
		case 6:
			inRange = (distanceX < 216 && distanceY < 720) & inRange;
		}

		return inRange;
	}

	/**
	 * Kinds 0, 41 and the listed group also need the active flag. Kind 4 depends only on its
	 * object type, and every other kind is never selectable.
	 */
	private boolean canBeSelected() {
		boolean selectable = false;
		switch (this.kind) {
		case 0:
			selectable = this.state != 55 && this.state != 96
					&& this.state != 97 && this.state != 98 && this.state != 99
					&& this.state != 100 && this.state != 101
					&& this.state != 56 && this.state != 90
					&& this.state != 91 && this.state != 81
					&& this.state != 82 && this.state != 83
					&& this.state != 114 && this.state != 13
					&& this.state != 127 && this.state != 128
					&& this.state != 129 && this.state != 130
					&& this.state != 131 && this.active;
			break;
		case 1:
		case 8:
		case 12:
		case 14:
		case 22:
			selectable = !isIncapacitated(this) && this.active;
			break;
		case 4: {
			int type = GameWorld.objectTypes[this.params[0]];
			selectable = type == 23 || type == 0;
			break;
		}
		case 41:
			selectable = this.state != 16 && this.state != 17 && this.state != 19
					? this.active : false;
			break;
		default:
			selectable = false;
		}

		return selectable;
	}

	/**
	 * Dispatches on the object type mapped from params[0], then on the current animation column.
	 */
	private void updateStateActions() {
		switch (GameWorld.objectTypes[this.params[0]]) {
		case 4:
			switch (this.getColumn()) {
			case 1:
				if (this.mainAnim.isFinished()) {
					this.setAnimation(3, 1);
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (this.getColumn()) {
			case 3:
				if (this.mainAnim.isFinished()) {
					this.destroy();
				}
				break;
			default:
				break;
			}
			break;
		case 32:
			// Called on every frame for type 32, before the column is checked.
			this.unsyncChild();
			switch (this.getColumn()) {
			case 5:
				if (GameWorld.distance(this, GameWorld.player) <= 72) {
					this.checkSpecialAction(116);
					// Consumes the input so the same press is not handled again, then starts the
					// chain of animations 6, 7, 8 and 9 with an attached effect.
					if (GameWorld.isKeyPressed(16416)) {
						GameWorld.resetInput();
						this.setAnimation(6, 1);
						GameWorld.player.addFocus(720);
						this.effectAnim = attachAnimation(
								GameWorld.sprites[22], this.effectAnim, 6, 1);
						GameWorld.playSound(18);
					}
				}
				break;
			case 6:
				if (this.mainAnim.isFinished()) {
					this.setAnimation(7, 1);
				}
				break;
			case 7:
				if (this.mainAnim.isFinished()) {
					this.setAnimation(8, 1);
				}
				break;
			case 8:
				if (this.mainAnim.isFinished()) {
					this.setAnimation(9, 1);
				}
				break;
			case 9:
				// Column 9 drops the effect animation once it has finished.
				if (this.effectAnim != null && this.effectAnim.isFinished()) {
					this.effectAnim = null;
				}
			}
			break;
		case 53:
			switch (this.getColumn()) {
			case 21:
			case 22:
			case 23:
			case 24:
			case 34:
			case 35:
			case 36:
			case 37:
				// Applied on every frame while the column is one of the listed eight.
				this.applyEffect(200, 1, 5, false);
				return;
			}
			return;
		case 55:
			switch (this.getColumn()) {
			// Column 1 calls updateTargets(true), while columns 0 and 2 call it with false. Column
			// 2 destroys the unit when its animation ends.
			case 0:
				this.updateTargets(false);
				if (this.mainAnim.isFinished()) {
					this.setAnimation(1, -1);
				}
				break;
			case 1:
				this.updateTargets(true);
				break;
			case 2:
				this.updateTargets(false);
				if (this.mainAnim.isFinished()) {
					this.destroy();
				}
				break;
			default:
				return;
			}
		default:
			return;
		}
	}

	/**
	 * A linked kind-6 unit is put into state 2 along with this one, so both ends of a beam enter
	 * the firing state together.
	 */
	private void resetMoveState() {
		Unit linked = this.getLinkedUnit();
		if (linked != null && linked.kind == 6) {
			linked.changeState(2);
		}

		this.changeState(2);
	}

	/**
	 * Beam emitter cycle. State 0 attaches animations and moves to state 1. State 1 waits until a
	 * type-0 or type-3 object comes within 216, then fires. State 2 counts params[1] down while
	 * hitting targets, then state 3 counts params[3] down before returning to state 1.
	 */
	private void updateMovement2() {
		switch (this.state) {
		case 0: {
			Sprite sprite = GameWorld.sprites[48];
			if (this.isRoleDefault()) {
				this.effectAnim = attachAnimation(sprite,
						this.effectAnim, 2, -1);
			} else {
				// A linked unit on the same row gets animation 6 and one in the same column gets
				// 8; otherwise, or without a link, the animation is 2.
				int animation = 2;
				Unit linked = this.getLinkedUnit();
				if (linked != null) {
					if (this.posY == linked.posY) {
						animation = 6;
					} else if (this.posX == linked.posX) {
						animation = 8;
					}
				}

				this.effectAnim = attachAnimation(sprite,
						this.effectAnim, animation, -1);
			}

			this.secondaryAnim = attachAnimation(sprite, this.secondaryAnim, 1, -1);

			this.changeState(1);
			break;
		}
		case 1:
			if (this.isOnFrame(3)) {
				for (int i = 0; i < GameWorld.objectCount; ++i) {
					Unit object = GameWorld.objects[i];
					if (object != null
							&& object.state != 2
							&& (object.params[0] == 0 || object.params[0] == 3)
							&& GameWorld.distance(this, object) <= 216) {
						// Each triggering object gets an effect jittered by up to 4608 on each
						// axis, and the cycle switches to firing.
						GameWorld.spawnEffect(object.posX
								+ GLLib.randomInRange(-4608, 4608), object.posY
								+ GLLib.randomInRange(-4608, 4608), 22, 0);
						this.resetMoveState();
					}
				}
			}
			break;
		case 2:
			--this.params[1];
			if (this.params[1] < 0) {
				this.changeState(3);
			} else {
				boolean hit = false;
				if (this.isRoleDefault()) {
					hit = GameWorld.distance(this, GameWorld.player) <= 216;
				} else if (this.getLinkedUnit() != null) {
					// Outside the default role a unit without a linked unit has no beam and
					// hits nothing.
					Unit linked = this.getLinkedUnit();
					int startX = this.posX;
					int startY = this.posY;
					int endX = linked.posX;
					int endY = linked.posY;
					// While the player is in slot group A and state 38, its attack mask is tested
					// instead of its bounds.
					int[] rect = GameWorld.player.bounds;
					if (GameWorld.player.isSlotGroupA()
							&& GameWorld.player.state == 38) {
						rect = GameWorld.player.attackMask;
					}

					int rectX = rect[0];
					int rectY = rect[1];
					int rectWidth = rect[2] - rect[0];
					int rectHeight = rect[3] - rect[1];
					// the beam is either vertical or horizontal
					if (startX == endX) {
						int minY = GLLib.minInt(startY, endY);
						int maxY = GLLib.maxInt(startY, endY);
						hit = GameWorld.player.posY >= minY
								&& GameWorld.player.posY <= maxY;
					} else {
						int minX = GLLib.minInt(startX, endX);
						int maxX = GLLib.maxInt(startX, endX);
						hit = GameWorld.player.posX >= minX
								&& GameWorld.player.posX <= maxX;
					}

					// The cheap test checks that the player's centre lies within the beam's span.
					// For a beam from (0,0) to (0,1000), posY 500 passes and posY 1200 fails; only
					// a pass reaches the exact line-rectangle test, which takes x, y, width and
					// height.
					if (hit) {
						hit = GameWorld.lineIntersectsRect(startX, startY, endX, endY, rectX,
								rectY, rectWidth, rectHeight);
					}
				}

				if (hit) {
					this.issueOrder(GameWorld.player, 30, 23, 0, 0, -1);
				}

				// Each unit of a target kind that is not depleted gets the same range or beam
				// test, and a hit applies the same values through interactTimed instead of
				// issueOrder.
				for (int i = 0; i < GameWorld.unitCount; ++i) {
					Unit unit = GameWorld.units[i];
					if (isTargetKind(unit.kind)
							&& !this.isDepleted(unit)) {
						hit = false;
						if (this.isRoleDefault()) {
							hit = GameWorld.distance(this, unit) <= 216;
						} else if (this.getLinkedUnit() != null) {
							Unit linked = this.getLinkedUnit();
							int startX = this.posX;
							int startY = this.posY;
							int endX = linked.posX;
							int endY = linked.posY;
							int[] rect = unit.bounds;
							int rectX = rect[0];
							int rectY = rect[1];
							int rectWidth = rect[2] - rect[0];
							int rectHeight = rect[3] - rect[1];
							if (startX == endX) {
								int minY = GLLib.minInt(startY, endY);
								int maxY = GLLib.maxInt(startY, endY);
								hit = unit.posY >= minY
										&& unit.posY <= maxY;
							} else {
								int minX = GLLib.minInt(startX, endX);
								int maxX = GLLib.maxInt(startX, endX);
								hit = unit.posX >= minX
										&& unit.posX <= maxX;
							}

							if (hit) {
								hit = GameWorld.lineIntersectsRect(startX, startY, endX,
										endY, rectX, rectY, rectWidth, rectHeight);
							}
						}

						if (hit) {
							this.interactTimed(unit, 30, 23, 0, 0, -1, false);
						}
					}
				}
			}
			break;
		case 3:
			--this.params[3];
			if (this.params[3] < 0) {
				this.changeState(1);
			}
		}

	}

	/**
	 * Clears only the two public counters.
	 */
	public static void resetCounters() {
		firstCounter = 0;
		secondCounter = 0;
	}

	/**
	 * Phase 0 tries on every 16th frame, with a roll against params[10]. A success creates a
	 * kind-4 unit at the centre of bounds and keeps a reference to it in spawnedUnit. Phase 1
	 * holds that unit for params[3] calls, and phase 2 waits params[9] calls before phase 0
	 * resumes.
	 */
	private void updateSpawner() {
		Unit spawned;
		switch (this.params[17]) {
		case 0:
			if (GLLib.frameCount2 % 16 == 0
					&& GameWorld.randomInt(0, 100) <= this.params[10]) {
				int objectId = GameWorld.nextObjectId(55);
				int x = centerX(this.bounds);
				int y = centerY(this.bounds);
				short[] data = new short[] { 4, -1, (short) GLLib.roundFixed(x),
						(short) GLLib.roundFixed(y), (short) objectId, 0, 0, 20, 0, 0,
						-1, 0, -1, 100 };
				spawned = create(4, data);
				spawned.cooldown2 = 10;
				spawned.forceAnimation(0, 1);
				spawned.addFlags(4096);
				this.spawnedUnit = spawned;
				this.params[17] = 1;
			}
			break;
		case 1:
			--this.params[3];
			if (this.params[3] <= 0) {
				// The held unit is handed animation 2 and released. The hold time is reloaded from
				// params[4], so params[4] = 30 gives 30 calls on later cycles.
				this.spawnedUnit.setAnimation(2, 1);
				this.spawnedUnit = null;
				this.params[3] = this.params[4];
				this.params[17] = 2;
			}
			break;
		case 2:
			--this.params[9];
			if (this.params[9] <= 0) {
				// The wait is reloaded from params[8] for the next cycle.
				this.params[9] = this.params[8];
				this.params[17] = 0;
			}
		}

	}

	/**
	 * params[3] values 0, 1 and 2 flash 3, 7 and 12 with duration 80; any other value flashes
	 * nothing.
	 */
	private void drawSelectionMarker() {
		switch (this.params[3]) {
		case 0:
			GameWorld.triggerFlash(3, 3, 80);
			break;
		case 1:
			GameWorld.triggerFlash(7, 7, 80);
			break;
		case 2:
			GameWorld.triggerFlash(12, 12, 80);
		}

	}
}
