package com.solsatra.android.GAND.GloftSPHF.S480x320;

// Part of the Unit class: damage handling, the per-frame update of effect,
// pickup and projectile units, and several status queries.
class Unit {

	static int activeEffects;
	private static int attackFlag;
	int state;
	int kind;
	int posX;
	int posY;
	int velX;
	int velY;
	int screenX;
	int screenY;
	int[] attrs;
	int[] hitBox;
	int[] bounds2;
	int[] targetPos;
	int cooldown3;
	ScriptTrack effect;
	Unit target;
	Unit carrier;
	TileMapManager sprite;
	int[] bounds = new int[4];
	private int lastState = -1;

	private void updateAction(int damage, int attackType, int damageKind, boolean flag) {
		if (!isSelectable()) {
			return;
		}
		// On level type 14 a unit with a mover loses its current effect track before any damage is
		// applied.
		if (GameWorld.getLevelType(GameWorld.currentLevel) == 14 && hasMover()) {
			effect = null;
		}
		// Attack type 12 ignores the passed damage and uses a rolled value instead. A roll of zero
		// or less cancels the whole hit, so nothing is changed.
		if (attackType == 12) {
			checkAutoAction();
			damage = Perks.rollDamage();
			if (damage <= 0) {
				return;
			}
		}
		// Role 4 and role 5 units keep kind 0. Every other damage kind becomes plain damage (-1),
		// which never sets a status bit.
		if ((hasRole4() || hasRole5()) && damageKind != 0) {
			damageKind = -1;
		}
		boolean spawnHitEffect;
		if (damageKind == -1) {
			if (hasRole4()) {
				// The score is a fifth of the damage, with a minimum of 1. For example, 3 damage
				// gives 1 point and 12 damage gives 2.
				int score = damage / 5;
				GameWorld.addScore(score <= 0 ? 1 : score);
			}
			attrs[2] -= damage;
			spawnHitEffect = false;
		} else {
			int statusBit;
			if (damageKind == 4 || damageKind == 5) {
				attrs[3] -= damage;
				attrs[2] -= damage;
				if (attrs[3] <= 0) {
					statusBit = 48;
					damageKind = 4;
					saveReturnValue();
					GameWorld.setStatus(0);
					setSpeed(28);
				} else {
					statusBit = 0;
				}
			} else if (damageKind == 0) {
				// Kind 0 damage counts twice. For a role 4 unit, 10 damage becomes 20, which
				// scores 40 / 5 = 8, or 16 with the player's double bonus.
				int doubled = damage << 1;
				if (hasRole4()) {
					int score = (doubled << 1) / 5;
					if (score <= 0) {
						score = 1;
					}
					GameWorld.addScore(GameWorld.player.hasDoubleBonus() ? score << 1 : score);
					statusBit = 0;
				} else if (attrs[2] <= 0) {
					statusBit = 1;
					damageKind = 0;
					GameWorld.registerKill();
				} else {
					statusBit = 0;
				}
				attrs[2] -= doubled;
			} else if (damageKind == 3 || damageKind == 1 || damageKind == 2) {
				attrs[2] -= damage;
				// Roughly one hit in four sets a status. That status is split evenly between kind
				// 1 (bit 2) and kind 2 (bit 4).
				if (GameWorld.randomRange(0, 100) < 25) {
					if (GameWorld.randomRange(0, 100) < 50) {
						statusBit = 2;
						damageKind = 1;
					} else {
						statusBit = 4;
						damageKind = 2;
					}
				} else {
					statusBit = 0;
				}
			} else {
				statusBit = 0;
			}
			// The hit effect appears only when a status bit was picked and the test against
			// attrs[16] passes. That bit is then cleared.
			if (statusBit != 0 && testBit(damageKind, attrs[16])) {
				attrs[16] &= ~statusBit;
				spawnHitEffect = true;
			} else {
				spawnHitEffect = false;
			}
			// A lethal type 20 hit may switch to kind 0, which changes the hit animation chosen
			// further down.
			if (attackType == 20 && attrs[2] <= 0 && GameWorld.randomRange(0, 100) < 50) {
				damageKind = 0;
			}
		}
		if (hasRole4()) {
			if (attrs[15] >= 0) {
				int slot = findItemSlot();
				if (slot != -1) {
					pickUpItems(attrs[15], slot);
				}
			}
		} else {
			attrs[17] = -1;
		}
		boolean dropLoot;
		if (attrs[2] > 0) {
			attrs[14] = 32;
			// some attack types only rarely interrupt the unit
			boolean react = attackType == 17 || attackType == 1 || attackType == 22 || attackType == 23
					|| attackType == 4 ? GameWorld.randomRange(0, 100) < 5 : true;
			// Units in these states or roles, or with flag 0x20000000, keep their current action
			// when hit and are not interrupted.
			if (state != 6 && state != 49 && state != 9 && state != 28
					&& state != 10 && state != 11 && state != 41
					&& state != 42 && state != 40 && state != 68
					&& !hasRole3() && !hasRole5() && !hasRole4()
					&& !hasFlag(0x20000000) && react) {
				if (isBlocked()) {
					setSpeed(28);
				} else if (damageKind == 0) {
					setSpeed(10);
				} else if (attackType == 19) {
					setSpeed(11);
				} else {
					setSpeed(9);
				}
				if (checkRectContains(3) && (attackType == 23 || attackType == 4)
						&& GLLib.frameCounter % 16 == 0) {
					GameWorld.playSound(16);
				}
			}
			if ((attackType == 23 || attackType == 4) && GLLib.frameCounter % 16 == 0) {
				GameWorld.playSound(16);
			}
			dropLoot = false;
		} else {
			// The kill is reported before the death action is chosen.
			GameWorld.onUnitKilled(this, flag);
			if (isBlocked()) {
				if (attackType != 18 && (damageKind != 0 || GameWorld.randomRange(0, 100) >= 50)) {
					if (attackType == 1) {
						setSpeed(34);
					} else if (attackType == 25) {
						setSpeed(32);
					} else {
						setSpeed(31);
					}
				} else {
					setSpeed(36);
					spawnHitEffect = false;
				}
				dropLoot = false;
			} else if (hasRole5() || hasRole4()) {
				setSpeed(53);
				dropLoot = true;
			} else if (attackType == 1) {
				if (GameWorld.randomRange(0, 100) < 50) {
					setSpeed(13);
				} else {
					setSpeed(14);
				}
				dropLoot = false;
			} else if (attackType == 2 || attackType == 3) {
				setSpeed(55);
				dropLoot = true;
			} else if (attackType == 19) {
				if (GameWorld.randomRange(0, 100) < 50) {
					setSpeed(57);
				} else {
					setSpeed(58);
				}
				dropLoot = false;
			} else if (attackType == 4 || (attackType == 20 && GameWorld.randomRange(0, 100) < 50)) {
				setSpeed(62);
				dropLoot = false;
			} else if (attackType == 25) {
				setSpeed(66);
				dropLoot = false;
			} else if (state == 5 && GameWorld.randomRange(0, 100) < 50) {
				setSpeed(12);
				dropLoot = false;
			} else if (damageKind == 0 && attackType != 20 && GameWorld.randomRange(0, 100) < 50) {
				setSpeed(16);
				spawnHitEffect = false;
				dropLoot = false;
			} else {
				setSpeed(15);
				dropLoot = false;
			}
			if (checkRectContains(3)) {
				GameWorld.playSound(30);
			}
		}
		if (spawnHitEffect && damageKind != -1) {
			int anim = -1;
			switch (damageKind) {
			case 0:
				anim = 81;
				break;
			case 1:
				anim = 83;
				break;
			case 2:
				anim = 82;
				break;
			case 4:
			case 5:
				anim = 84;
				break;
			default:
				break;
			}
			int startX = posX;
			int startY = posY;
			if (computePath(true) != null) {
				int[] offset = lookupPair(damageKind);
				startX += GLLib.toFixed(offset[0]);
				startY = GLLib.toFixed(offset[1]) + startY;
			}
			Unit hitEffect = GameWorld.spawnUnit(startX, startY, 1, anim);
			hitEffect.forceState(anim, -1);
			hitEffect.cooldown3 = cooldown3 + 1;
			hitEffect.addFlag(6144);
			int endX = posX + GameWorld.randomExcluding(-2, 2, 0) * 7168;
			int endY = posY + GameWorld.randomExcluding(-1, 1, 0) * 7168;
			// The addition happens before the shift, so this is the midpoint of start and end.
			int midX = startX + endX >> 1;
			// The control point is raised 17900 above the smaller of the two y values. This lifts
			// the curve into an arc.
			int midY = startY <= endY ? startY : endY;
			// curve from the start point over a raised middle point to the end point
			hitEffect.attrs[2] = 0;
			hitEffect.attrs[4] = startX;
			hitEffect.attrs[5] = startY;
			hitEffect.attrs[6] = midX;
			hitEffect.attrs[7] = midY - 17900;
			hitEffect.attrs[8] = endX;
			hitEffect.attrs[9] = endY;
		}
		if (dropLoot && GameWorld.randomRange(0, 100) < 100) {
			int lootKind = GameWorld.randomExcluding(0, 5, 3);
			// No more than two loot items can be in flight or landed at once. The counter is
			// decreased when a landed item finishes.
			if (lootKind != -1 && activeEffects < 2) {
				activeEffects++;
				int anim;
				switch (lootKind) {
				case 0:
					anim = 342;
					break;
				case 1:
					anim = 344;
					break;
				case 2:
					anim = 343;
					break;
				case 4:
				case 5:
					anim = 345;
					break;
				default:
					anim = -1;
					break;
				}
				Unit loot = GameWorld.spawnUnit(posX, posY, 1, anim);
				loot.forceState(anim, -1);
				loot.cooldown3 = 100;
				loot.attrs[3] = 100;
				loot.addFlag(2052);
				loot.attrs[2] = 0;
				loot.attrs[4] = posX;
				loot.attrs[5] = posY;
				// The landing point is picked in screen coordinates, then converted to world
				// coordinates.
				loot.attrs[8] = GameWorld.screenToWorldX(GameWorld.randomRange(120, 360));
				loot.attrs[9] = GameWorld.screenToWorldY(GameWorld.randomRange(80, 240));
			}
		}
		if (attackType == 1) {
			updateAnims(3);
		} else if (attackType == 23) {
			updateAnims(2);
		} else {
			updateAnims(0);
		}
	}

	private boolean isHarvesting() {
		return attrs[0] == 46
				&& (getAnim() == 8 || getAnim() == 9 || getAnim() == 10);
	}

	private void updateState() {
		switch (attrs[0]) {
		case 1:
			switch (attrs[1]) {
			case 81:
			case 82:
			case 83:
			case 84: {
				// fly along a curve, then switch to the landed animation
				if (++attrs[2] <= 12) {
					GLLib.quadBezier(GameWorld.worldToScreenX(attrs[4]), GameWorld.worldToScreenY(attrs[5]),
							GameWorld.worldToScreenX(attrs[6]), GameWorld.worldToScreenY(attrs[7]),
							GameWorld.worldToScreenX(attrs[8]), GameWorld.worldToScreenY(attrs[9]),
							attrs[2] * GLLib.fixedOne / 12);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					break;
				}
				int landedAnim;
				switch (attrs[1]) {
				case 81:
					landedAnim = 85;
					break;
				case 82:
					landedAnim = 87;
					break;
				case 83:
					landedAnim = 86;
					break;
				case 84:
					landedAnim = 88;
					break;
				default:
					landedAnim = -1;
					break;
				}
				attrs[1] = landedAnim;
				setAnim(attrs[1], -1);
				cooldown3 -= 2;
				// The landed animation lasts 80 updates before the unit finishes.
				attrs[2] = 80;
				break;
			}
			case 85:
			case 86:
			case 87:
			case 88:
				if (--attrs[2] <= 0) {
					finish();
				}
				break;
			case 342:
			case 343:
			case 344:
			case 345: {
				if (++attrs[2] <= 12) {
					attrs[3] += 10;
					// The distance is always measured from the fixed start point, so each of the
					// 12 steps covers the same length.
					int step = GameWorld.pointDistance(attrs[4], attrs[5], attrs[8], attrs[9]) / 12;
					moveDirect(attrs[8], attrs[9], GLLib.toFixed(step));
					break;
				}
				int landedAnim;
				switch (attrs[1]) {
				case 342:
					landedAnim = GameWorld.randomRange(346, 347);
					break;
				case 343:
				case 344:
					landedAnim = GameWorld.randomRange(348, 349);
					break;
				case 345:
					landedAnim = GameWorld.randomRange(350, 351);
					break;
				default:
					landedAnim = -1;
					break;
				}
				attrs[1] = landedAnim;
				setAnim(attrs[1], -1);
				// For the first 8 of these 24 updates the item stays still. It slides only once
				// the counter drops below 16.
				attrs[2] = 24;
				GameWorld.shakeScreen(2, 4, 16);
				break;
			}
			case 346:
			case 347:
			case 348:
			case 349:
			case 350:
			case 351:
				attrs[2]--;
				if (attrs[2] < 16) {
					if (attrs[2] <= 0) {
						finish();
						// The clamp keeps the loot counter from going negative.
						if (--activeEffects < 0) {
							activeEffects = 0;
						}
					} else {
						// slide down toward the bottom of the screen
						saveScreenPos();
						// Each update moves the item 1/attrs[2] of the remaining way to y = 480.
						// For example, 200 with a counter of 10 moves to 228, and a counter of 1
						// lands exactly on 480.
						screenY = (480 - screenY) / attrs[2] + screenY;
						restoreScreenPos();
					}
				}
				break;
			default:
				break;
			}
			break;

		case 10:
			if (sprite.getSequence() == 16) {
				if (GameWorld.player.isCarrying()) {
					posX = GameWorld.player.posX + GameWorld.player.velX;
					posY = GameWorld.player.posY + GameWorld.player.velY + 1;
				}
				if (sprite.isFinished()) {
					sprite.setSequence(21, -1);
					attrs[2] = 16;
				}
				return;
			}
			if (sprite.getSequence() == 21) {
				if (GameWorld.player.isCarrying()) {
					posX = GameWorld.player.posX + GameWorld.player.velX;
					posY = GameWorld.player.posY + GameWorld.player.velY + 1;
				} else {
					finish();
				}
				// This is a post-decrement, so a counter of 16 finishes on the 18th update and a
				// counter of 48 on the 50th.
				if (attrs[2]-- < 0) {
					finish();
					GameWorld.player.setCarrying(false);
				}
				return;
			}
			if (sprite.getSequence() == 37) {
				if (sprite.isFinished()) {
					sprite.setSequence(38, -1);
					attrs[2] = 48;
				}
				return;
			}
			if (sprite.getSequence() == 38) {
				if (attrs[2]-- < 0) {
					finish();
					// The player's target is cleared so it does not keep pointing at a finished
					// unit.
					if (GameWorld.player.target == this) {
						GameWorld.player.target = null;
						return;
					}
				}
				return;
			}
			// Any other sequence lives while its animation runs and it stays in view.
			if (!sprite.isFinished() && GameWorld.rectsOverlap(bounds, GameWorld.viewRect)) {
				return;
			}
			finish();
			if (GameWorld.player.target == this) {
				GameWorld.player.target = null;
			}
			return;

		case 11:
			switch (getAnim()) {
			case 1:
				computeBox(0);
				GameWorld.player.computeBox(1);
				if (!GameWorld.isEmptyRect(bounds2) && GameWorld.rectsOverlap(bounds2, GameWorld.player.hitBox)) {
					GameWorld.player.receiveHit(null, 20, 0);
				}
				break;
			default:
				break;
			}
			if (!GameWorld.rectsOverlap(bounds, GameWorld.viewRect)) {
				finish();
			}
			break;

		case 13:
			if (getAnim() == 0) {
				placeAt(0, 12, 6);
			}
			break;

		case 28:
		case 35:
			if (getAnim() >= 0 && getAnim() <= 14 || getAnim() >= 15 && getAnim() <= 44) {
				computeBox(0);
				computeBox(1);
				computeBox(2);
				if (!GameWorld.isEmptyRect(bounds2) && !GameWorld.isEmptyRect(hitBox)
						&& !GameWorld.isEmptyRect(targetPos)) {
					// && binds tighter than ||. A unit is skipped when it is dead, shielded, or
					// matches none of the attackable kinds. Only skipped kind 6 units in state 1
					// can react to the blast.
					for (int index = 0; index < GameWorld.unitCount; index++) {
						Unit unit = GameWorld.units[index];
						if (!isMovableKind(unit.kind) && (unit.kind != 12 || !unit.canAttack())
								&& (unit.kind != 39 || !unit.canAttackNow())
								&& (unit.kind != 19 || unit.attrs[0] != 14
										|| unit.getAnim() != 2 && unit.getAnim() != 12)
								&& unit.kind != 11 || isDead(unit) || isShielded(this, unit, 0)) {
							if (unit.kind == 6 && unit.state == 1
									&& (GameWorld.rectsOverlap(bounds2, unit.bounds)
											|| GameWorld.rectsOverlap(hitBox, unit.bounds)
											|| GameWorld.rectsOverlap(targetPos, unit.bounds)
											|| GameWorld.unitDistance(this, unit) <= 168)) {
								unit.reactToBlast();
							}
						} else {
							unit.computeBox(0);
							if (GameWorld.rectsOverlap(bounds2, unit.bounds2)
									|| GameWorld.rectsOverlap(hitBox, unit.bounds2)
									|| GameWorld.rectsOverlap(targetPos, unit.bounds2)) {
								attack(unit, getCostFor(0), 1, unit.posX - posX,
										unit.posY - posY, -1);
							}
						}
					}
				}
				if (GameWorld.player.carrier != this && lastState == -1) {
					int frame = getFrame();
					// forceState resets the animation, so the frame is saved before it and
					// restored after.
					forceState(getAnim(), 1);
					sprite.setFrame(frame);
					finish();
					break;
				}
				if (GameWorld.player.carrier == this && GameWorld.player.state != 39
						&& GameWorld.player.state != 40 && GameWorld.player.state != 41
						&& GameWorld.player.state != 37) {
					GameWorld.player.carrier = null;
					int frame = getFrame();
					forceState(getAnim(), 1);
					sprite.setFrame(frame);
					finish();
				}
			}
			break;

		case 43:
			switch (getAnim()) {
			case 0:
			case 3: {
				int power = 350;
				if (getAnim() == 0) {
					int level = GameWorld.player.getPowerLevel();
					power = GameWorld.player.getPower(level);
				}
				// The boost scales the power by a percentage. For example, 350 with a 20% boost
				// gives 350 * 120 / 100 = 420.
				placeAt(Perks.isBoostActive() && hasBit(attrs[11], 4)
						? power * (Perks.boostPercent + 100) / 100 : power, 2, attrs[11]);
				break;
			}
			default:
				break;
			}
			break;

		case 46:
			releaseLinked();
			switch (getAnim()) {
			case 0:
			case 1:
			case 2:
			case 3: {
				int range;
				int power;
				boolean flag;
				if (getAnim() == 0) {
					int stat = GameWorld.getStat(25);
					power = GameWorld.player.getPower(stat);
					range = 2;
					flag = true;
				} else if (getAnim() == 1) {
					int stat = GameWorld.getStat(26);
					power = GameWorld.player.getPower(stat);
					range = 2;
					flag = true;
				} else if (getAnim() == 3) {
					range = 3;
					power = 50;
					flag = false;
				} else {
					range = 2;
					power = 700;
					flag = true;
				}
				attackNearby(power, range, 7, flag);
				break;
			}
			case 4: {
				updateMotion();
				for (int index = 0; index < GameWorld.nearbyCount; index++) {
					Unit unit = GameWorld.nearbyUnits[index];
					if (isMovableKind(unit.kind) && !isDead(unit) && canInteract(unit, this)
							&& GameWorld.unitDistance(this, unit) <= 84) {
						setAnim(5, 1);
					}
				}
				int limit = GameWorld.getStatLimit(25);
				if (canInteract(this, GameWorld.player) && GameWorld.player.getHealth() < limit
						&& GameWorld.unitDistance(this, GameWorld.player) <= 56) {
					tryStep(111, GameWorld.player.posX + GameWorld.player.velX,
							GameWorld.player.bounds[1] + GameWorld.player.velY);
					if (GameWorld.isTriggered(1)) {
						GameWorld.fireTrigger();
						GameWorld.player.setCarryState(1);
						GameWorld.player.setHeldItem(-1);
						finish();
					}
				}
				break;
			}
			case 5:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(6, 1);
					cooldown3 += 2;
				}
				break;
			case 6:
				updateMotion();
				if (sprite.isFinished()) {
					setActionMode(posX, posY, -1, true, true, false, 0);
					finish();
				}
				break;
			case 7:
				// This is the same curve flight as the hit effects, but in 8 steps instead of 12.
				if (++attrs[2] <= 8) {
					GLLib.quadBezier(GameWorld.worldToScreenX(attrs[4]), GameWorld.worldToScreenY(attrs[5]),
							GameWorld.worldToScreenX(attrs[6]), GameWorld.worldToScreenY(attrs[7]),
							GameWorld.worldToScreenX(attrs[8]), GameWorld.worldToScreenY(attrs[9]),
							attrs[2] * GLLib.fixedOne / 8);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					break;
				}
				setAnim(8, 1);
				cooldown3--;
				// Landing on tile 12 sets flag 0x200 and fixes cooldown3 at 70.
				if (getTileHere() == 12) {
					addFlag(0x200);
					cooldown3 = 70;
				}
				// attackFlag is static and shared by all units. It stays at 1 through animations 7
				// to 9 and is cleared only when animation 10 ends.
				attackFlag = 1;
				break;
			case 8:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(9, 1);
					attackFlag = 1;
					GameWorld.playSound(14);
				}
				break;
			case 9:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(10, 1);
					attackFlag = 1;
				}
				break;
			case 10:
				updateMotion();
				if (sprite.isFinished()) {
					setActionMode(posX, posY, -1, true, true, false, 1);
					finish();
					attackFlag = 0;
				}
				break;
			default:
				break;
			}
			break;

		case 54:
			if (getAnim() == 67) {
				if (getFrame() == 12) {
					GameWorld.playSound(17);
				}
				computeBox(0);
				if (GameWorld.rectsOverlap(bounds2, GameWorld.player.hitBox)) {
					attack(GameWorld.player, 250, 17, 0, 0, -1);
				}
			}
			break;

		default:
			break;
		}
		// This check runs after every case. Any unit whose sprite is missing or finished is
		// removed, and kind 46 animations 0 and 1 also release the player's held item.
		if (sprite == null || sprite.isFinished()) {
			if (attrs[0] == 46
					&& (getAnim() == 0 || getAnim() == 1)) {
				GameWorld.player.setHeldItem(-1);
			}
			finish();
		}
	}

	private boolean isDeadOrHidden() {
		if (GameWorld.isSpecialView()
				|| GameWorld.isRestrictedView()) {
			return isVisible(posX, posY);
		} else {
			return true;
		}
	}

	private boolean isSelectableFlag() {
		// A unit counts as selectable while attrs[20] is zero or negative.
		return attrs[20] <= 0;
	}

	private boolean isBuildingType() {
		return state == 7 || state == 15 || state == 8 || state == 14
				|| state == 20 || state == 27 || state == 21 || state == 26
				|| state == 13;
	}

	private int getSelectionRadius() {
		if (isInStage0()) {
			return 224;
		}
		if (isInStage2()) {
			return 308;
		}
		// Outside stage 0 and stage 2 the radius is 0.
		return 0;
	}
}
