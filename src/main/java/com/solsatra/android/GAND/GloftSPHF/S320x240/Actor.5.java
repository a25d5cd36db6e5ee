/*
 * Holds an actor's position, velocity, timers and links, and drives it through several per-frame
 * routines that each read the generic params slots differently. update() is a state machine: it
 * counts down timers, picks targets and moves through idle, wander, chase, path-follow, melee,
 * ranged-shot and death states by calling setAction. moveAlongPath() and drawTrail() handle a
 * beam: the first extends it in 8-pixel steps, stores its length in params[12] and applies hits;
 * the second draws that length. updateMovement() alternates the beam's two timers through an
 * even/odd phase counter. updateCameraFollow() and updateSelectionHighlight() claim the static
 * GameWorld.cameraZoneOwner and boundaryOwner slots, and release them where this code does so, to
 * set camera and view limits.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor {
	/**
	 * Added to the computed level of actors whose ownerId is below 10000 during state 0, before
	 * the level is capped with 9.
	 */
	static int baseOffset;
	/**
	 * Shared by all actors; when an actor with ownerId of at least 10000 finishes dying, trySummon
	 * is called on this one with the dead actor.
	 */
	static Actor anchorActor;
	int state;
	int nextState;
	int kind;
	int posX;
	int posY;
	int velX;
	int velY;
	int screenX;
	int screenY;
	int flags;
	/**
	 * Generic slots whose meaning depends on the routine: update() counts down 12–15 and 20 as
	 * timers, while the beam routines use 9 as full length, 11 as phase counter and 12 as current
	 * length.
	 */
	int[] params;
	/**
	 * Current waypoint in states 12/24; its closedSlot picks whether the chain is followed through
	 * prevX or prevY.
	 */
	Item moveTarget;
	Actor target;
	public Item anchorPoint;
	/**
	 * Four-value rectangle, min x, min y, max x, max y, as built for the beam in moveAlongPath.
	 */
	int[] hitBox;
	int[] attackOffset;
	int cooldown2;
	SpriteAnimator sprite;
	SpriteAnimator effectAnimation;
	SpriteAnimator auxPart;
	int ownerId;
	ScriptTrack effect2;
	Actor anchor;
	Actor owner;
	/**
	 * Refreshed by updateBounds(n) and read as left, top, right, bottom; the camera limits
	 * subtract 320 and 240 from the right and bottom.
	 */
	int[] bounds = new int[4];

	// Per-frame AI update; behaviour is selected by the current state.
	private void update() {
		// While updateDialog() returns true, the whole AI update is skipped for that frame.
		if (!updateDialog()) {
			clearMountFlags();
			target = GameWorld.findTarget(this);
			attackNearestUnit();
			// These five timers only fall to zero and never go below it; params[15] is the melee
			// cooldown reloaded from params[16], and params[20] is reloaded after a shot.
			if (this.params[12] > 0)
				this.params[12] -= 1;
			if (this.params[13] > 0)
				this.params[13] -= 1;
			if (this.params[14] > 0)
				this.params[14] -= 1;
			if (this.params[15] > 0)
				this.params[15] -= 1;
			if (this.params[20] > 0)
				this.params[20] -= 1;
			if (this.params[14] <= 0) {
				saveAnimIndex();
			}
			// An item of type 12 referenced by params[11] diverts the actor into state 23 (phase
			// one) or 11 (phase zero); phase two ignores it, and the excluded states keep this
			// from re-triggering during that diversion or before setup.
			if ((!isStructure()) && (this.state != 0) && (this.state != 23)
					&& (this.state != 11)) {
				Item w1 = findItemById(this.params[11]);
				if ((w1 != null) && (w1.type == 12)) {
					anchorPoint = w1;
					if (anchorPoint != null)
						anchorPoint.updateEffectiveCost();
					if (isPhaseOne()) {
						setAction(23);
					} else if (isPhaseZero()) {
						setAction(11);
					}
				}
			}

			switch (this.state) {
			case 0: {
				// State 0 runs setup once: params[1] and params[2] get the same hit value unless
				// stats are frozen, and params[3] keeps the level for later pickHitValue calls.
				int i1 = GameWorld.computeLevel(this);

				if (this.ownerId < 10000) {
					i1 = GameWorld.cap(i1 + baseOffset, 9);

					if (!GameWorld.isStatsFrozen()) {
						int i5 = pickHitValue(this, i1, 0);
						this.params[1] = i5;
						this.params[2] = i5;
					}
				}
				this.params[3] = i1;

				if (isPhaseOne()) {
					setAction(16);
				} else if ((isPhaseZero()) || (isPhaseTwo())) {
					setAction(1);
				}

				// A positive params[10] names a script track; it is set to -1 after starting so
				// the script runs only once.
				if (this.params[10] > 0) {
					this.effect2 = new ScriptTrack();
					this.effect2.startTrack(ScriptTrack
							.findTrackIndex(this.params[10]));
					this.effect2.resume();
					this.params[10] = -1;
					updateDialog();
				}
				break;
			}
			case 1:
			case 16:
				if ((isPhaseTwo()) && (this.target != null)) {
					faceToward(this.target);
				}

				// On screen, phase one and zero start chasing; phase two stays idle and fires
				// (state 5) only when the cooldown is ready, the target is within
				// getHeightOffset(), and isPathClear returns false.
				if (isOnScreen()) {
					if (isPhaseOne()) {
						setAction(22);
					} else if (isPhaseZero()) {
						setAction(9);
					} else if ((isPhaseTwo()) && (isCooldownReady2())
							&& (GameWorld.distance(this.target, this) <= getHeightOffset())
							&& (!isPathClear(this, this.target, 0))) {
						setAction(5);
					}

				} else if (GameWorld.randomInt(0, 100) < 5) {
					if (isPhaseOne()) {
						setAction(17);
					} else if (isPhaseZero()) {
						setAction(2);
					}
				}
				break;
			case 2:
			case 17:
				if (isOnScreen()) {
					if (isPhaseOne()) {
						setAction(22);
					} else if (isPhaseZero()) {
						setAction(9);
					}
				} else {
					// A new random diagonal of ±768 per axis is chosen whenever either component
					// is zero, so zeroing both after a blocked move makes the next frame pick a
					// fresh direction.
					if ((this.velX == 0) || (this.velY == 0)) {
						this.velX = (768 * (GameWorld.randomBoolean() ? 1 : -1));
						this.velY = (768 * (GameWorld.randomBoolean() ? 1 : -1));
					}

					updateAimAngle(this.posX + this.velX, this.posY
							+ this.velY);
					if (tryMoveBlocked()) {
						this.velX = 0;
						this.velY = 0;
					}

					// About a 2% chance per frame to stop wandering and return to idle.
					if (GameWorld.randomInt(0, 100) < 2) {
						if (isPhaseOne()) {
							setAction(16);
						} else if (isPhaseZero()) {
							setAction(1);
						}
					}
				}
				break;
			case 3:
			case 18:
				updateBounds(2);
				// A hit lands only when the attack box is non-empty, the target is within 32 and
				// isBlocked holds; params[15] is then loaded so the recovery state waits out the
				// cooldown.
				if ((!GameWorld.isEmptyBox(this.attackOffset))
						&& (GameWorld.distance(this, this.target) <= 32)
						&& (isBlocked(this, this.target))) {
					if (this.target.kind == 39) {
						GameWorld.playSound(23);
					}
					int i1 = this.params[16];
					this.params[15] = i1;
					int i5 = pickHitValue(this, this.params[3], 1);

					applyHit(this.target, i5, 8, 0, 0, 8);

					// When the player is hit and the bonus is positive, this actor takes that
					// bonus as damage; if that drops its own params[1] to zero or below, the break
					// skips the animation-end transition.
					int i2 = GameWorld.player.getTaxBonus(i5);
					if ((this.target == GameWorld.player) && (i2 > 0)) {
						applyHitTick(i2, -1, true);
						if (this.params[1] <= 0)
							break;
					}
				}

				if (this.sprite.isFinished()) {
					if (isPhaseOne()) {
						setAction(19);
					} else if (isPhaseZero()) {
						setAction(4);
					}
				}
				break;
			case 4:
			case 19:
				// Recovery lasts until the cooldown set by the melee hit has counted down.
				if (this.params[15] <= 0) {
					if (isPhaseOne()) {
						setAction(16);
					} else if (isPhaseZero()) {
						setAction(1);
					}
				}
				break;
			case 5:
				// The projectile spawns when getCellY() returns 4; it is kind 7, inherits this
				// actor's flags plus 0x200, and gets this actor as owner and the same target.
				if (getCellY() == 4) {
					Actor a1 = GameWorld.spawnActor(7, getDistance(),
							this.attackOffset[0], this.attackOffset[1],
							getSubtype(), this.posX, this.posY, false, 0,
							this.flags | 0x200, this.target);
					if (a1 != null) {
						a1.owner = this;
						a1.target = this.target;
					}
					// Ranged cooldown is five times the melee one, e.g. params[16] = 10 gives 50
					// frames.
					this.params[20] = (this.params[16] * 5);

					if (isPhaseTwo())
						setAction(1);
					else {
						setAction(9);
					}
				}

				if (this.sprite.isFinished()) {
					if (isPhaseTwo())
						setAction(1);
					else {
						setAction(9);
					}
				}
				break;
			case 6:
				faceToward(this.target);

				if (this.sprite.isFinished()) {
					setAction(1);
				}
				break;
			case 7:
			case 13:
			case 15:
			case 20:
			case 26:
				// Each dying frame, while params[9] holds an item, there is a params[19] percent
				// chance to hand it over; clearing params[9] on success makes the drop happen
				// once.
				if ((this.params[9] >= 0)
						&& (GameWorld.randomInt(0, 100) < this.params[19])) {
					// In level types 6 and 3, while drops are locked, params[15] is set to -1
					// instead of transferring.
					if (((GameWorld.getLevelType(GameWorld.levelId) == 6) || (GameWorld
							.getLevelType(GameWorld.levelId) == 3))
							&& (GameWorld.isDropLocked())) {
						this.params[15] = -1;
					} else if (transferTo(this.params[9], true)) {
						this.params[9] = -1;
					}

				}

				if (this.sprite.isFinished()) {
					// Maps each dying state to its corpse state: 7 and 15 go to 8, 13 to 14, 20 to
					// 21, and 26 to 27.
					int i2 = 1;

					switch (this.state) {
					case 7:
					case 15:
						i2 = 8;
						break;
					case 13:
						i2 = 14;
						break;
					case 20:
						i2 = 21;
						break;
					case 26:
						i2 = 27;
						break;
					}

					// Spawn effects on the four neighbouring tiles
					if (((isPhaseZero()) || (isPhaseTwo()))
							&& (this.state != 15)) {
						// Tile index is the pixel position divided by 16, and the probe centre is
						// that tile's middle pixel; for tile (3,5) the centre is pixel (56,88),
						// and the 7-pixel offsets give (56,81), (63,88), (56,95) and (49,88), all
						// inside the same tile.
						int i3 = (this.posX >> 8) / 16;
						int i4 = (this.posY >> 8) / 16;

						int i7 = GLLib.toFixed((i3 << 4) + 8);
						int i9 = GLLib.toFixed((i4 << 4) + 8);

						for (int i10 = 0; i10 < 4; i10++) {
							int i6 = i7;
							int i8 = i9;

							switch (i10) {
							case 0:
								i8 = i9 - GLLib.toFixed(7);
								break;
							case 1:
								i6 = i7 + GLLib.toFixed(7);
								break;
							case 2:
								i8 = i9 + GLLib.toFixed(7);
								break;
							case 3:
								i6 = i7 - GLLib.toFixed(7);
							}

							int i11 = GameWorld.getTileType(
									i6 >> 8, i8 >> 8);
							// Effects appear only where the tile type is neither 0 nor 2, and they
							// inherit flag 512 with cooldown2 set to 70.
							if ((i11 != 2) && (i11 != 0)) {
								Actor a1 = spawnEffect(i6, i8, 1);
								if (hasFlag(512)) {
									a1.addFlags(512);
									a1.cooldown2 = 70;
								}
							}
						}
					}

					// The corpse state is set before onActorKilled and the summon check run.
					setAction(i2);
					GameWorld.onActorKilled(this);
					if ((anchorActor != null) && (this.ownerId >= 10000)) {
						anchorActor.trySummon(this);
					}

					this.cooldown2 -= 1;
				}

				break;
			case 8:
			case 14:
			case 21:
			case 27:
				// params[18] is the corpse lifetime; at zero the actor leaves its group and is
				// marked removed.
				this.params[18] -= 1;
				if (this.params[18] <= 0) {
					removeFromGroup(this);
					markRemoved();
				}
				break;
			case 9:
			case 22:
				// Near a waypoint, losing either direct reach or the isBlocked contact switches to
				// path-following; phase two gets no new state but still skips the chase step this
				// frame.
				if (isNearWaypoint()) {
					if ((!canReach(this.posX, this.posY, this.target.posX,
							this.target.posY))
							|| (!isBlocked(this, this.target))) {
						if (isPhaseZero()) {
							setAction(12);
						} else {
							if (isPhaseOne()) {
								setAction(24);
							}
						}
						break;
					}

				}

				faceToward(this.target);
				// Chases at 768 per axis; reaching melee range with contact starts an attack,
				// otherwise non-phase-one actors may fire as in idle.
				moveToward(this.target.posX, this.target.posY, 768, 768);
				if ((GameWorld.distance(this.target, this) <= 32)
						&& (isBlocked(this, this.target))) {
					if (isPhaseOne()) {
						setAction(18);
					} else if (isPhaseZero()) {
						setAction(3);
					}
				} else if ((!isPhaseOne()) && (isCooldownReady2())
						&& (GameWorld.distance(this.target, this) <= getHeightOffset())
						&& (!isPathClear(this, this.target, 0))) {
					setAction(5);
				}

				break;
			case 10:
				// State 10 waits until flag 0x20000000 is cleared, then enters the stored
				// nextState.
				if (!hasFlag(536870912)) {
					setAction(this.nextState);
				}
				break;
			case 11:
			case 23:
				if (anchorPoint != null) {
					updateAimAngle(anchorPoint.x, anchorPoint.y);
				}
				// When useEquippedItem reports 1 the actor returns to idle and params[11] is
				// cleared, so the type-12 check above stops re-diverting it.
				if (useEquippedItem(768, GLLib.frameTime) == 1) {
					if (isPhaseOne()) {
						setAction(16);
					} else if (isPhaseZero()) {
						setAction(1);
					}
					this.params[11] = -1;
				}
				break;
			case 12:
			case 24:
				// Once the target is on a shared route and directly reachable, waypoints are
				// dropped and the chase resumes.
				if ((sharesRoute(this, this.target))
						&& (canReach(this.posX, this.posY, this.target.posX,
								this.target.posY))) {
					this.moveTarget = null;
					if (isPhaseZero()) {
						setAction(9);
					} else if (isPhaseOne()) {
						setAction(22);
					}
				} else if (this.moveTarget != null) {
					// The old waypoint's closedSlot is saved and written onto whichever waypoint
					// follows, so the chosen direction carries along the chain.
					int i1 = this.moveTarget.closedSlot;

					// Waypoint reached: advance along the chain
					if (GameWorld.vectorLength(this.posX
							- this.moveTarget.x, this.posY
							- this.moveTarget.y) <= 768) {
						// closedSlot 2 steps back through prevX and 1 through prevY; any other
						// value ends path-following.
						if (this.moveTarget.closedSlot == 2) {
							this.moveTarget = findItemById(this.moveTarget.prevX);
							Item w = this.moveTarget;

							// Unless the new waypoint has type 6 or flag 32768 is set, the scan
							// walks further back: it stops at the first waypoint the target can
							// reach, keeps the last one this actor can reach, and clears
							// moveTarget if the chain runs out.
							if ((w != null) && (w.type != 6)
									&& (!hasFlag(32768))) {
								while (w != null) {
									w = findItemById(w.prevX);
									if (w == null) {
										this.moveTarget = null;
										break;
									}

									if (this.target.canReach(this.target.posX,
											this.target.posY, w.x, w.y)) {
										break;
									}

									if (canReach(this.posX, this.posY, w.x,
											w.y)) {
										this.moveTarget = w;
									}
								}
							}

						} else if (this.moveTarget.closedSlot == 1) {
							this.moveTarget = findItemById(this.moveTarget.prevY);
							Item w = this.moveTarget;

							if ((w != null) && (w.type != 6)
									&& (!hasFlag(32768))) {
								while (w != null) {
									w = findItemById(w.prevY);
									if (w == null) {
										this.moveTarget = null;
										break;
									}

									if (this.target.canReach(this.target.posX,
											this.target.posY, w.x, w.y)) {
										break;
									}

									if (canReach(this.posX, this.posY, w.x,
											w.y)) {
										this.moveTarget = w;
									}
								}
							}

						} else {
							this.moveTarget = null;
						}

					}

					if (this.moveTarget != null) {
						this.moveTarget.closedSlot = i1;
						updateAimAngle(this.moveTarget.x,
								this.moveTarget.y);
						moveToward(this.moveTarget.x, this.moveTarget.y, 768,
								768);
					}

				} else {
					// With no waypoint yet, seekWaypoint chooses one for later frames.
					seekWaypoint();
				}

				break;
			case 25:
				// Within 10 of its anchor, the actor sets cooldown2 to 9 and takes a 9999 hit
				// tick.
				applyMotion();
				if (this.anchor != null) {
					if (GameWorld.distance(this, this.anchor) < 10) {
						this.cooldown2 = 9;
						applyHitTick(9999, 17, false);
					}
				}
			}

			// Become the player's attack target when closest in range
			if ((!isInert(this))
					&& (sharesRoute(this, GameWorld.player))
					&& (isPhaseOne()) && (!GameWorld.player.isHiding())
					&& (GameWorld.player.isFacing(this))
					&& (GameWorld.distance(this, GameWorld.player) <= 24)) {
				if (GameWorld.distance(this, GameWorld.player) < (((GameWorld.player.attackTarget != null)
						&& (GameWorld.player.attackTarget != this)) ? GameWorld
						.distance(GameWorld.player.attackTarget, GameWorld.player)
						: 2147483647)) {
					GameWorld.player.attackTarget = this;
				}
			} else if (GameWorld.player.attackTarget == this) {
				GameWorld.player.attackTarget = null;
			}

			if ((GameWorld.player.attackTarget == this)
					&& (GameWorld.player.state != 49)) {
				tryInteract();
			}
			updateWanderTarget();
		}
	}

	/**
	 * Draws the beam length from params[12]: horizontal beams (params[0] == 3) run left when flag
	 * 1 is set, otherwise right, and default-kind beams run downward from the screen position.
	 */
	private void drawTrail() {
		int i1 = this.params[12];
		int i2 = 0;
		int i3 = 0;

		if (isHorizontal()) {
			if (hasFlag(1)) {
				i2 = -i1;
				i3 = 0;
			} else {
				i2 = i1;
				i3 = 0;
			}
		} else if (isDefaultKind()) {
			i3 = i1;
			i2 = 0;
		}

		if (isDefaultKind()) {
			// Vertical beams are clipped to rows screenY through screenY + length; the full
			// 320x240 clip is restored at the end.
			GLLib.setClip(0, this.screenY, 320, i3 + 1);
		}

		GameWorld.drawLine(this.screenX, this.screenY, this.screenX + i2, this.screenY
				+ i3, 1, GameWorld.lineColor);

		// A length shorter than params[9] means the beam stopped early, so the end sprite is drawn
		// at its tip while it is still playing.
		if ((i1 < this.params[9]) && (this.auxPart != null)
				&& (!this.auxPart.isFinished())) {
			placeSprite(this.auxPart, this.screenX + i2, this.screenY + i3,
					this.sprite.drawFlags);
		}
		if (isHorizontal()) {
			// The tiling sprite is created lazily from sprites[42] with sequence 2 for horizontal
			// and 1 for vertical, then stamped every 8 pixels; the vertical loop's <= also draws
			// at the tip.
			if (this.effectAnimation == null) {
				this.effectAnimation = new SpriteAnimator(GameWorld.sprites[42],
						this.screenX, this.screenY);
				this.effectAnimation.playSequence(2);
			}

			for (int i4 = 0; i4 < i1; i4 += 8) {
				if (!hasFlag(1))
					this.effectAnimation.setPosition(this.screenX + i4,
							this.screenY);
				else {
					this.effectAnimation.setPosition(this.screenX - i4,
							this.screenY);
				}
				this.effectAnimation.draw();
			}
		} else if (isDefaultKind()) {
			if (this.effectAnimation == null) {
				this.effectAnimation = new SpriteAnimator(GameWorld.sprites[42],
						this.screenX, this.screenY);
				this.effectAnimation.playSequence(1);
			}

			for (int i4 = 0; i4 <= i1; i4 += 8) {
				this.effectAnimation.setPosition(this.screenX, this.screenY
						+ i4);
				this.effectAnimation.draw();
			}
		}

		GLLib.setClip(0, 0, 320, 240);
	}

	/**
	 * params[4] is the mode: 0 passive, 1 active; params[6] and params[8] are the move and turn
	 * timers that updateMovement counts down.
	 */
	private boolean isPassive() {
		return this.params[4] == 0;
	}

	private boolean isActive() {
		return this.params[4] == 1;
	}

	private boolean isHorizontal() {
		return this.params[0] == 3;
	}

	private boolean hasMoveTimer() {
		return this.params[6] > 0;
	}

	private boolean hasTurnTimer() {
		return this.params[8] > 0;
	}

	private void moveAlongPath() {
		// An active emitter fires nothing while its move timer runs, and a negative params[11]
		// disables the beam entirely.
		if ((isActive()) && (hasMoveTimer())) {
			return;
		}
		if (this.params[11] < 0) {
			return;
		}

		int i1 = 0;
		int i2 = 0;
		int i3 = this.params[9];
		this.params[12] = 0;

		// Extend the beam until it hits a blocking actor or reaches its length
		for (int i4 = 0; i4 < i3; i4 += 8) {
			int i7 = this.posX + (i1 << 8);
			int i8 = this.posY + (i2 << 8);
			boolean b1 = false;

			for (int i9 = 0; i9 < GameWorld.fixedActorCount; i9++) {
				Actor a1 = GameWorld.fixedActors[i9];
				if ((a1 != null) && (a1.kind == 100)
						&& (a1.params[0] == 35)) {
					a1.updateBounds(3);
					if (GameWorld.containsPoint(i7, i8, a1.bounds)) {
						b1 = true;
					}
				}
			}
			if (b1) {
				break;
			}

			if (isHorizontal()) {
				if (!hasFlag(1)) {
					i1 += 8;
				} else {
					i1 -= 8;
				}
			} else if (isDefaultKind()) {
				i2 += 8;
			}

			this.params[12] += 8;
		}

		int j1 = this.posX;
		int j2 = this.posY;
		int j3 = this.posX + (i1 << 8);
		int j4 = this.posY + (i2 << 8);

		// The hit box spans the beam widened by 4 on its narrow axis; for a left-facing beam the
		// ends are swapped so index 0 stays the smaller x.
		this.hitBox = GameWorld.ensureRect(this.hitBox);
		int i5 = GLLib.toFixed(4);

		if (isDefaultKind()) {
			this.hitBox[0] = (j1 - i5);
			this.hitBox[1] = j2;
			this.hitBox[2] = (j3 + i5);
			this.hitBox[3] = j4;
		} else {
			if (hasFlag(1)) {
				this.hitBox[0] = j3;
				this.hitBox[2] = j1;
			} else {
				this.hitBox[0] = j1;
				this.hitBox[2] = j3;
			}

			this.hitBox[1] = (j2 - i5);
			this.hitBox[3] = (j4 + i5);
		}

		if (sharesRoute(this, GameWorld.player)) {
			if (GameWorld.intersects(this.hitBox, GameWorld.player.hitBox)) {
				// The player is hurt unless params[10] is set and the player is in state 5.
				if ((this.params[10] == 0) || (GameWorld.player.state != 5)) {
					GameWorld.player.takeDamage(this,
							getDetectRange(GameWorld.player), 4);
				}
			}
			updateBounds(3);

			if (this.params[10] != 0) {
				if (GameWorld.intersects(this.bounds, GameWorld.player.hitBox)) {
					// With params[10] set on a vertical beam, a player inside the bounds facing
					// direction 2 from the left or 6 from the right gets child 33 or 197 shown,
					// and syncMount runs if it appears.
					if (isDefaultKind()) {
						if ((GameWorld.player.getDirA() == 2)
								&& (GameWorld.player.posX < this.posX)) {
							if (showChild(33, GameWorld.player.posX,
									GameWorld.player.posY)) {
								syncMount();
							}
						} else if ((GameWorld.player.getDirA() == 6)
								&& (GameWorld.player.posX > this.posX)) {
							if (showChild(197, GameWorld.player.posX,
									GameWorld.player.posY))
								syncMount();
						}
					}
				}
			}
		}
		// Every mobile, non-inert actor on a shared route whose box overlaps the beam gets the
		// action along with its offset from the emitter.
		for (int i6 = 0; i6 < GameWorld.activeActorCount; i6++) {
			Actor a2 = GameWorld.activeActors[i6];
			if (isMobileKind(a2.kind)) {
				if (!isInert(a2)) {
					if (sharesRoute(this, a2)) {
						a2.updateBounds(1);

						if (GameWorld.intersects(this.hitBox, a2.hitBox)) {
							dispatchEntityAction(a2,
									getDetectRange(a2), 4,
									a2.posX - this.posX,
									a2.posY - this.posY, -1, false);
						}
					}
				}
			}
		}
	}

	private void updateMovement() {
		// Grounded emitters skip timers, animation and phase stepping.
		if (isGrounded()) {
			return;
		}
		clearMountFlags();

		if (this.params[6] > 0) {
			this.params[6] -= 1;
		}
		if (this.params[8] > 0) {
			this.params[8] -= 1;
		}
		if (this.params[11] < 0) {
			// Animation pairs are horizontal/vertical: 4/1 when idle or disabled, 5/2 in the last
			// 16 move frames, and 3/0 while turning; sound 16 plays on the final move frame when
			// the box is at target 3.
			if (isHorizontal()) {
				setAnimation(4, -1);
			} else {
				setAnimation(1, -1);
			}

		} else if (!isPassive()) {
			if ((hasMoveTimer()) && (this.params[6] < 16)) {
				if (this.params[6] == 1) {
					if (isBoxAtTarget(3)) {
						GameWorld.playSound(16);
					}

				}
				if (isHorizontal()) {
					setAnimation(5, -1);
				} else {
					setAnimation(2, -1);
				}
			} else if (hasMoveTimer()) {
				if (isHorizontal()) {
					setAnimation(4, -1);
				} else {
					setAnimation(1, -1);
				}
			} else if (hasTurnTimer()) {
				if (isHorizontal()) {
					setAnimation(3, -1);
				} else {
					setAnimation(0, -1);
				}
			}
		}

		switch (this.state) {
		case 0:
			// Setup links the item in params[2]; if found, the turn timer starts from params[7],
			// the phase advances and state 2 is used, otherwise state 1.
			this.anchorPoint = findItemById(this.params[2]);
			if (this.anchorPoint != null) {
				if (this.params[11] >= 0) {
					this.params[8] = this.params[7];
					this.params[11] += 1;
				}
				this.anchorPoint.updateEffectiveCost();
				recordState(2);
			} else {
				recordState(1);
			}
			break;
		case 1:
			moveAlongPath();

			// An even phase waits for the move timer and then loads the turn timer from params[7];
			// an odd phase waits for the turn timer and then loads the move timer from params[5],
			// so params[5] = 30 and params[7] = 20 alternate 30- and 20-frame spans.
			if (this.params[11] >= 0)
				if (this.params[11] % 2 == 0) {
					if (!hasMoveTimer()) {
						this.params[8] = this.params[7];
						this.params[11] += 1;
					}
				} else if (!hasTurnTimer()) {
					this.params[6] = this.params[5];
					this.params[11] += 1;
				}
			break;
		case 2:
			moveAlongPath();
			// State 2 also drives the linked item with params[1] as speed each frame.
			useEquippedItem(this.params[1], GLLib.frameTime);
			if (this.params[11] >= 0) {
				if (this.params[11] % 2 == 0) {
					if (!hasMoveTimer()) {
						this.params[8] = this.params[7];
						this.params[11] += 1;
					}
				} else if (!hasTurnTimer()) {
					this.params[6] = this.params[5];
					this.params[11] += 1;
				}
			}
		}
	}

	private void updateCameraFollow() {
		boolean shouldFollow = GameWorld.containsPoint(GameWorld.player.posX,
				GameWorld.player.posY, this.bounds);
		// In player state 67 the linked unit's position decides containment instead.
		if (GameWorld.player.state == 67) {
			shouldFollow = GameWorld.containsPoint(GameWorld.player.linked.posX,
					GameWorld.player.linked.posY, this.bounds);
		}
		// In scene mode 6, only zones whose bounds contain the origin follow the screen centre;
		// shift binds looser than +, so this is (cameraX + 160) << 8.
		if (GameWorld.sceneMode == 6) {
			shouldFollow = false;
			if (GameWorld.containsPoint(0, 0, this.bounds)) {
				shouldFollow = GameWorld.containsPoint(
						GameWorld.cameraX + 160 << 8, 
						GameWorld.cameraY + 120 << 8, 
						this.bounds);
			}
		}

		// A zone is claimed only when free or already owned by this actor.
		if ((shouldFollow)
				&& ((GameWorld.cameraZoneOwner == null) || (GameWorld.cameraZoneOwner == this))) {
			// When height is limited, the bottom edge is lowered to the player's next y plus 60
			// whenever that is smaller; the change stays in bounds.
			if (GameWorld.isHeightLimited()) {
				int i1 = GameWorld.player.posY + GameWorld.player.velY
						+ GLLib.toFixed(60);
				if (i1 <= this.bounds[3]) {
					this.bounds[3] = i1;
				}
			}

			GameWorld.cameraZoneOwner = this;

			// Bits of params[1] enable limits: 1 left, 2 top, 4 right minus 320, and 8 bottom
			// minus 240; a clear bit writes 0, so params[1] = 5 limits only left and right.
			if ((this.params[1] & 0x1) != 0)
				GameWorld.cameraLimits[0] = (this.bounds[0] >> 8);
			else {
				GameWorld.cameraLimits[0] = 0;
			}
			if ((this.params[1] & 0x2) != 0)
				GameWorld.cameraLimits[1] = (this.bounds[1] >> 8);
			else {
				GameWorld.cameraLimits[1] = 0;
			}
			if ((this.params[1] & 0x4) != 0)
				GameWorld.cameraLimits[2] = ((this.bounds[2] >> 8) - 320);
			else {
				GameWorld.cameraLimits[2] = 0;
			}
			if ((this.params[1] & 0x8) != 0)
				GameWorld.cameraLimits[3] = ((this.bounds[3] >> 8) - 240);
			else
				GameWorld.cameraLimits[3] = 0;
		} else if (GameWorld.cameraZoneOwner == this) {
			GameWorld.cameraZoneOwner = null;
			GameWorld.clearRect(GameWorld.cameraLimits);
		}
	}

	private void updateSelectionHighlight() {
		// Actors that cannot act neither claim nor release the boundary.
		if (!canAct()) {
			return;
		}

		if ((GameWorld.intersects(this.bounds, GameWorld.viewRect))
				&& ((GameWorld.boundaryOwner == null) || (GameWorld.boundaryOwner == this))) {
			GameWorld.boundaryOwner = this;

			PlayerUnit.resetViewBounds();

			// params[0] picks the edge: 0 left and 1 right, applied when the player is past the
			// actor horizontally, 2 top and 3 bottom, applied when the player is past it
			// vertically; each edge is clamped to screenMetrics.
			if (this.params[0] == 0) {
				if (GameWorld.player.posX >= this.posX) {
					PlayerUnit.viewBounds[0] = (this.posX >> 8);
					PlayerUnit.viewBounds[0] = GameWorld.clamp(
							PlayerUnit.viewBounds[0],
							GameWorld.screenMetrics[7], GameWorld.screenMetrics[2]);
				}
			} else if (this.params[0] == 1) {
				if (GameWorld.player.posX <= this.posX) {
					PlayerUnit.viewBounds[2] = (this.posX >> 8);
					PlayerUnit.viewBounds[2] = GameWorld.clamp(
							PlayerUnit.viewBounds[2],
							GameWorld.screenMetrics[7], GameWorld.screenMetrics[2]);
				}
			} else if (this.params[0] == 2) {
				if (GameWorld.player.posY >= this.posY) {
					PlayerUnit.viewBounds[1] = (this.posY >> 8);
					PlayerUnit.viewBounds[1] = GameWorld.clamp(
							PlayerUnit.viewBounds[1],
							GameWorld.screenMetrics[9], GameWorld.screenMetrics[3]);
				}
			} else if (this.params[0] == 3) {
				if (GameWorld.player.posY <= this.posY) {
					PlayerUnit.viewBounds[3] = (this.posY >> 8);
					PlayerUnit.viewBounds[3] = GameWorld.clamp(
							PlayerUnit.viewBounds[3],
							GameWorld.screenMetrics[9], GameWorld.screenMetrics[3]);
				}
			}

		} else if (GameWorld.boundaryOwner == this) {
			PlayerUnit.resetSession();
		}
	}
}
