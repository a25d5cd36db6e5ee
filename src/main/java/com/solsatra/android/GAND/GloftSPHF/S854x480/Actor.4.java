/*
 * Actor keeps one game object's state, position, integer parameter slots and four rectangles, and
 * switches behaviour on numeric kind and state codes. Positions are fixed point with 8 fractional
 * bits: code divides `x >> 8` by 36 to get a tile index. Each state setter copies `state` into
 * `prevState` before overwriting it. Static fields hold scratch data shared by every actor: one
 * jump path, a sound queue, a pair table and a slot registry. `computePath` and the tile scans
 * depend on stepDx/stepDy and on tile codes that `markTiles` writes.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
	int state;
	/**
	 * Holds the state that was current before the latest setter call, since every setter here
	 * saves `state` into it first.
	 */
	int prevState;
	/**
	 * Grows only through `addScore`, on score or challenge stages.
	 */
	public static int actionTimer;
	/**
	 * Indexed parameter slots with fixed meanings: [2] is the direction in `computePath`, [4]
	 * holds attack bits and a direction, [7] is the wait time and [37] is the direction `tryMove`
	 * refuses.
	 */
	int[] params;
	int kind;
	int posX;
	int posY;
	int deltaX;
	int deltaY;
	MapSoundRenderer animator;
	/**
	 * Index 0 in `getCount`, `getSum` and `checkReachable`. Callers run `setHitMode(0)` before
	 * reading it; `hitBox`, `altBounds` and `bounds` are indexes 1 to 3 in the same way.
	 */
	int[] hitRect;
	int[] hitBox;
	int[] altBounds;
	/**
	 * Only this rectangle is allocated up front. The other three can still be null, which is why
	 * `markTiles` checks `hitBox`.
	 */
	int[] bounds = new int[4];
	boolean dirty;
	/**
	 * Jump path data, written by `computePath`. Being static, it is shared by every actor, so a
	 * later call overwrites an earlier actor's path.
	 */
	private static int pathStartX;
	private static int pathStartY;
	private static int midX;
	private static int limitY;
	private static int pathEndX;
	private static int pathEndY;
	private static int moveStep;
	private static int moveSteps;
	/**
	 * Grid offsets that `computePath` adds for directions 2 and 6; they must be set before it
	 * runs.
	 */
	private static int stepDx;
	private static int stepDy;
	MapSoundRenderer altSprite;
	MapSoundRenderer backSprite;
	MapSoundRenderer bodySprite;
	private static int messageTimer;
	private static int groupCounter;
	/**
	 * Flat groups of four ints; `lookupPair` matches on the third entry and returns the first two.
	 */
	private static int[] pairTable;
	/**
	 * Only the first `adCount` slots are searched by `findSlotById`.
	 */
	public static PathNode[] adRegistry = new PathNode[1000];
	public static int adCount = 0;
	private static int activeCount = 0;
	/**
	 * Queue written by `pushSound`; `activeCount` is the next free entry out of 500.
	 */
	private static short[] activeIndexes = new short[500];
	private int phase;

	public static void drawObject(a.a.b.y graphics, int i) {
		// Nothing is drawn for zero or negative time. Otherwise a backing box is filled and the
		// formatted time is drawn over it, placed higher and further left in special mode.
		if (i > 0) {
			Game.fonts[4].setPalette(0);
			String string = formatTime(i, false);
			GLLib.setColor(2130706432);
			GLLib.fillRect(graphics, 312, 428, 220, 35);
			Game.fonts[4].setPalette(4);
			if (Game.player != null && Game.player.isSpecialMode()) {
				Game.fonts[4].drawString(graphics, string, 137, 95, 20);
			} else {
				Game.fonts[4].drawString(graphics, string, 337, 427, 20);
			}
		}
	}

	// Works out the start, end and arc apex of a jump along the tile grid.
	private void computePath(int mode) {
		// Restarts the step counter for the new path.
		moveStep = 0;
		moveSteps = getAngle();

		pathStartX = posX;
		pathStartY = posY;
		int j = params[2];
		// Converts fixed-point pixels to a tile column and row on the 36-pixel grid.
		int k = GLLib.fromFixed(posX) / 36;
		int l = GLLib.fromFixed(posY) / 36;

		if (mode == 6) {
			// Direction 0 scans upward row by row until it reaches tile code 12.
			if (j == 0) {
				do {
					l--;
				} while (Game.getTile(k, l) != 12);
			} else if (j == 2 || j == 6) {
				k += stepDx;
				l += stepDy;
			}
			if (j == 0) {
				pathEndX = posX;
			} else if (j == 2 || j == 6) {
				// Aims at the centre of the target tile. For example, column 3 gives 3*36+18 = 126
				// pixels, converted back to fixed point.
				pathEndX = GLLib.toFixed(k * 36 + 18);
			}
			pathEndY = GLLib.toFixed(l * 36 + 18);
		} else if (mode == 7) {
			// Direction 4 moves by stepDy when that is non-zero, and otherwise scans downward to
			// the first tile with code 1.
			if (j == 4) {
				if (stepDy != 0) {
					l += stepDy;
				} else {
					do {
						l++;
					} while (Game.getTile(k, l) != 1);
				}
			} else if (j == 2 || j == 6) {
				k += stepDx;
				l += stepDy;
			}
			if (j == 4) {
				pathEndX = posX;
			} else if (j == 2 || j == 6) {
				pathEndX = GLLib.toFixed(k * 36 + 18);
			}
			pathEndY = GLLib.toFixed(l * 36 + 18);
		} else if (mode == 8) {

			int j2;
			// Steps one tile at a time in the direction. A normal actor stops on tile 1 or 13, and
			// an actor with flag 512 stops on tile 12 or 13; these are the codes `markTiles`
			// writes.
			do {
				if (j == 0) {
					l--;
				} else if (j == 4) {
					l++;
				} else if (j == 6) {
					k--;
				} else if (j == 2) {
					k++;
				}
				j2 = Game.getTile(k, l);
			} while ((!isNormal() || j2 != 1 && j2 != 13)
					&& (!hasFlag(512) || j2 != 12 && j2 != 13));

			// Vertical jumps keep the current X and horizontal jumps keep the current Y, so only
			// one axis changes.
			if (j == 0 || j == 4) {
				pathEndX = posX;
				pathEndY = GLLib.toFixed(l * 36 + 18);
			} else if (j == 6 || j == 2) {
				pathEndX = GLLib.toFixed(k * 36 + 18);
				pathEndY = posY;
			}
		}
		// If the mode or direction matched no branch, the end fields keep their previous values
		// and the midpoint uses them.
		midX = (pathStartX + pathEndX) / 2;
		// The apex sits 72 pixels (18432 = 72<<8) above the higher of the two endpoints, since a
		// smaller Y is higher.
		limitY = (pathStartY < pathEndY ? pathStartY : pathEndY) - 18432;
	}

	private static void pushAway(Actor actor, int value) {
		// Only takes effect on arena, escort and defense stages. A null actor or any other kind is
		// ignored.
		if (Game.isArenaStage() || Game.isEscortStage() || Game.isDefenseStage()) {
			if (actor != null) {
				switch (actor.kind) {
				case 1:
					// Kinds 1 and 41 store the value in slot 32, and kind 22 stores it in slot 17.
					actor.params[32] = value;
					break;
				case 22:
					actor.params[17] = value;
					break;
				case 41:
					actor.params[32] = value;
					break;
				}
			}
		}
	}

	// Walks the tiles on the line between the two points (Bresenham).
	private boolean isLineClear(int startX, int startY, int endX, int endY,
			int level) {
		int startCol = (startX >> 8) / 36;
		int endCol = (endX >> 8) / 36;
		int startRow = (startY >> 8) / 36;
		int endRow = (endY >> 8) / 36;
		// After the swaps below, dc and dr are absolute tile distances and colStep/rowStep give
		// the sign.
		int dc = endCol - startCol;
		int dr = endRow - startRow;

		int colStep = 1;
		if (dc < 0) {
			dc = -dc;
			colStep = -1;
		}
		int rowStep = 1;
		if (dr < 0) {
			dr = -dr;
			rowStep = -1;
		}
		int err;
		// The longer axis drives the loop, and the error term starts at half of it. From tile
		// (0,0) to (4,2) the tiles visited are (0,0), (1,0), (2,1), (3,1). The end tile itself is
		// never passed to `applyTile`.
		if (dc > dr) {
			err = dc >> 1;
			while (startCol != endCol) {
				if (applyTile(level, startCol, startRow)) {
					return true;
				}
				// At level 2 or higher, only the start tile is tested.
				if (level >= 2) {
					return false;
				}
				startCol += colStep;
				if ((err += dr) > dc) {
					startRow += rowStep;
					err -= dc;
				}
			}
		} else {
			err = dr >> 1;
			while (startRow != endRow) {
				if (applyTile(level, startCol, startRow)) {
					return true;
				}
				if (level >= 2) {
					return false;
				}
				startRow += rowStep;
				if ((err += dc) > dr) {
					startCol += colStep;
					err -= dr;
				}
			}
		}
		return false;
	}

	private static boolean isBlocking(Actor actor) {
		// A missing actor counts as blocking.
		if (actor == null) {
			return true;
		}
		// Kind 27 also needs its animation finished, and kind 22 needs an animator. Any kind not
		// listed is never blocking.
		if (actor.kind == 27 && actor.animator != null) {
			if (isDefunct(actor) && actor.animator.isFinished()) {
				return true;
			}
		} else if (actor.kind == 22 && actor.animator != null) {
			if (isDefunct(actor)) {
				return true;
			}
		} else if (actor.kind == 1) {
			if (isDefunct(actor)) {
				return true;
			}
		} else if (actor.kind == 41) {
			if (isDefunct(actor)) {
				return true;
			}
		} else if (actor.kind == 12) {
			if (isDefunct(actor)) {
				return true;
			}
		} else if (actor.kind == 14) {
			if (isDefunct(actor)) {
				return true;
			}
		} else if (actor.kind == 39) {
			if (isDefunct(actor)) {
				return true;
			}
		}
		return false;
	}

	public static boolean shareFlags(Actor actor1, Actor actor2) {
		boolean flag = false;
		// True when both actors carry flag 1024, both carry flag 512, or both are normal.
		flag = (actor1.hasFlag(1024) && actor2.hasFlag(1024))
				|| (actor1.hasFlag(512) && actor2.hasFlag(512))
				|| (actor1.isNormal() && actor2.isNormal());
		if (flag) {
			return true;
		}
		return false;
	}

	private void playSlot(int slot) {
		int frame = -1;
		SpriteRenderer otherSprite = null;
		SpriteRenderer sprite = Game.sprites[3];
		// Each slot replaces one of the sprite fields with a frame from a sprite sheet. Slots 0
		// and 3 choose the frame at random, and slot 3 also plays sound 42. Any other slot does
		// nothing.
		if (slot == 0) {
			int randomFrame = Game.random(0, 3);
			altSprite = getOrCreateFrame(sprite, altSprite, randomFrame, 1);
		} else if (slot == 1) {
			otherSprite = Game.sprites[22];
			frame = 0;
			bodySprite = getOrCreateFrame(otherSprite, bodySprite, frame, 1);
		} else if (slot == 2) {
			backSprite = getOrCreateFrame(sprite, backSprite, 9, 1);
		} else if (slot == 3) {
			Game.playSound(42);
			sprite = Game.sprites[53];
			int randomFrame = Game.random(15, 20);
			altSprite = getOrCreateFrame(sprite, altSprite, randomFrame, 1);
		} else if (slot == 4) {
			otherSprite = Game.sprites[30];
			frame = 0;
			bodySprite = getOrCreateFrame(otherSprite, bodySprite, frame, 1);
		}
	}

	public static void pushSound(int index) {
		// The index is narrowed to a short.
		activeIndexes[activeCount++] = (short) index;
	}

	static int getBaseDamage(int entityKind) {
		// Kinds 7 to 10 keep this default of 100; any kind not listed gets 0.
		int baseDamage = 100;
		switch (entityKind) {
		case 0:
		case 1:
			Actor playerActor = Game.player;
			final int selectedChar = playerActor.getSelectedCharacter();
			// Player kinds start from the damage of the selected character.
			baseDamage = playerActor.getDamageFor(selectedChar);

			if (Timer2.isBoostActive()) {
				// Multiplies before dividing to keep precision. For example, 40 with a 25 percent
				// boost gives 40*125/100 = 50.
				baseDamage = (baseDamage * (Timer2.boostPercent + 100)) / 100;
			}

			if ((Game.getChapter(Game.currentLevel) == 0 && (Game.isPowerStage() || Game.isArenaStage() || Game.isArenaStage()))
					|| (Game.getChapter(Game.currentLevel) == 1 && (Game.isRushStage() || Game.isSiegeStage()))) {
				// The damage is doubled on the listed chapter and stage pairs, so 50 would become
				// 100.
				baseDamage = baseDamage << 1;
			}
			break;

		case 7:
		case 8:
		case 9:
		case 10:
			break;

		case 13:
			baseDamage = 20;
			break;

		case 14:
			baseDamage = Game.player.isSpecialMode() ? 8 : 5;
			break;

		case 16:
			baseDamage = 30;
			break;

		case 20:
			baseDamage = 5;
			break;

		case 21:
			baseDamage = 0;
			break;

		case 22:
			baseDamage = 30;
			break;

		case 23:
			baseDamage = 50;
			break;

		case 25:
			baseDamage = 9999;
			break;

		case 29:
			baseDamage = 40;
			break;

		default:
			baseDamage = 0;
		}

		return baseDamage;
	}

	private void attackNearby(int power) {
		boolean attack = false;
		// Refreshes `hitRect`. An empty rectangle means no attack this call.
		setHitMode(0);

		if (!Game.isEmptyRect(hitRect)) {
			for (int i = 0; i < Game.actorCount; i++) {
				Actor target = Game.actors[i];
				attack = false;

				switch (target.kind) {
				case 1:
				case 22:
				case 41:
					// Bit 16 of params[4] lets this actor hit kinds 1, 22 and 41, and bit 8 lets
					// it hit kind 0.
					attack = (params[4] & 16) != 0;
					break;

				case 0:
					attack = (params[4] & 8) != 0;
					break;
				}

				if (attack) {
					// The target's `hitBox` is refreshed before the overlap test.
					target.setHitMode(1);

					if (Game.intersects(hitRect, target.hitBox)) {
						performAction(target, params[8], power, 0, 0, -1);
					}
				}
			}
		}
	}

	private void setMenuState(int state) {
		prevState = this.state;
		this.state = state;
		// States 0 to 2 take their frame from params[1] to params[3]. State 1 also plays sound 29
		// or 30 for particular sprite sheets and layer indexes.
		switch (state) {
		case 0:
			this.setFrame(params[1], -1);
			break;
		case 1:
			this.setFrame(params[2], 1);
			if (this.getLayer() == Game.sprites[6]) {
				if (this.getLayerIndex() == 19 || this.getLayerIndex() == 22
						|| this.getLayerIndex() == 25
						|| this.getLayerIndex() == 36
						|| this.getLayerIndex() == 44
						|| this.getLayerIndex() == 47) {
					Game.playSound(29);
				}
			} else if (this.getLayer() == Game.sprites[33]) {
				if (this.getLayerIndex() == 9) {
					Game.playSound(30);
				}
				if (this.getLayerIndex() == 13 || this.getLayerIndex() == 18) {
					Game.playSound(29);
				}
			}
			break;
		case 2:
			this.setFrame(params[3], 1);
			break;
		}
	}

	public static boolean isMoveType(int kind) {
		switch (kind) {
		case 1:
		case 22:
		case 41:
			return true;
		}
		return false;
	}

	private static boolean isPlayerTargetKind(int kind) {
		// Always false while the player is attacking, hurt or hidden; otherwise true only for
		// kinds 1 and 41.
		if (!Game.player.isAttacking() && !Game.player.isHurt()
				&& !Game.player.isHidden()) {
			switch (kind) {
			case 1:
			case 41:
				return true;
			}
			return false;
		}
		return false;
	}

	private void setWaitTime(int time) {
		params[7] = time;
	}

	private void setAttackTimer(int index) {
		final int kind = params[4];

		// Most indexes only set a frame in the direction held in params[4]. Indexes 7, 13, 15, 20
		// and 26 also call `restoreTarget` and clear params[1]. Indexes 8, 14, 21 and 27 set
		// params[18] to 80. Any index, listed or not, becomes the new state.
		switch (index) {
		case 1:
			this.setDirection(0, -1, kind, 0);
			break;

		case 2:
			this.setDirection(5, -1, kind, 0);
			break;

		case 3:
			this.setDirection(15, 1, kind, 0);
			break;

		case 4:
			this.setDirection(0, -1, kind, 0);
			break;

		case 5:
			this.setDirection(45, 1, kind, 0);
			break;

		case 6:
			this.setDirection(10, 1, kind, 0);
			break;

		case 7:
		case 15:
			this.setDirection(50, 1, kind, 0);
			restoreTarget();
			params[1] = 0;
			break;

		case 8:
			params[18] = 80;
			this.setDirection(40, -1, kind, 0);
			break;

		case 9:
			this.setDirection(5, -1, kind, 0);
			break;

		case 10:
			// Index 10 sets no frame; it records the tick count, sets a flag, resets motion and
			// enters phase 2.
			params[14] = Timer2.getTicks();
			this.addFlag(536870912);
			this.resetMotion();
			phase = 2;
			break;

		case 11:
			this.setDirection(5, -1, kind, 0);
			break;

		case 12:
			this.setDirection(5, -1, kind, 0);
			break;

		case 13:
			this.setDirection(60, 1, kind, 0);
			restoreTarget();
			params[1] = 0;
			break;

		case 14:
			params[18] = 80;
			this.setDirection(65, -1, kind, 0);
			break;

		case 16:
			this.setDirection(75, -1, kind, 0);
			break;

		case 17:
			this.setDirection(80, -1, kind, 0);
			break;

		case 18:
			this.setDirection(85, 1, kind, 0);
			break;

		case 19:
			this.setDirection(75, -1, kind, 0);
			break;

		case 20:
			this.setDirection(90, 1, kind, 0);
			restoreTarget();
			params[1] = 0;
			break;

		case 21:
			params[18] = 80;
			this.setDirection(95, -1, kind, 0);
			break;

		case 22:
			this.setDirection(80, -1, kind, 0);
			break;

		case 23:
			this.setDirection(80, -1, kind, 0);
			break;

		case 24:
			this.setDirection(80, -1, kind, 0);
			break;

		case 25:
			int dirIndex = animator.getCurrentIndex();

			if (kind >= 5) {
				// Turns the actor around. The frame index is shifted by the old direction, for
				// example kind 6 gives index-2 and kind 3 gives index-3. The direction becomes the
				// opposite one, for example 6 becomes 2 and 3 becomes 7.
				dirIndex = dirIndex - 8 + kind;
			} else {
				dirIndex -= kind;
			}
			params[4] = (kind + 4) % 8;

			this.setDirection(dirIndex, -1, params[4], 0);
			break;

		case 26:
			this.setDirection(100, 1, kind, 0);
			restoreTarget();
			params[1] = 0;
			break;

		case 27:
			params[18] = 80;
			this.setDirection(105, -1, kind, 0);
			break;
		}

		prevState = state;
		state = index;
	}

	/**
	 * Changes state with no side effects, as `setPrevState` does.
	 */
	private void setState9(int newState) {
		prevState = state;
		state = newState;
	}

	private void setAnimState(int newState) {
		switch (newState) {
		case 1:
			Game.playSound(27);
			playDirectionalFrame(0, 1);
			if (usesDiagonalFrames() && getLayerIndex() == 1) {
				// Diagonal movers at layer index 1 are moved down 150 pixels (38400 = 150<<8).
				posY += 38400;
			}
			break;
		case 2:
			playDirectionalFrame(2, 1);
			break;
		case 3:
			playDirectionalFrame(4, 1);
			break;
		case 4:
			// Faces the player by mirroring when this actor is to the player's right.
			if (posX > Game.player.posX) {
				setFlipped(true);
			} else {
				setFlipped(false);
			}
			this.setFrame(8, 1);
			break;
		case 5:
			this.setFrame(7, -1);
			break;
		case 6:
			this.setFrame(7, -1);
			break;
		case 8:
			Game.playSound(27);
			this.setFrame(6, 1);
			break;
		case 9:
			this.setFrame(19, -1);
			break;
		case 10:
			this.setFrame(10, 1);
			break;
		case 11:
			this.setFrame(11, 1);
			break;
		case 12:
			this.setFrame(19, -1);
			break;
		case 13:
			this.setFrame(25, 1);
			break;
		}
		prevState = state;
		state = newState;
	}

	private void commitPending(int newState) {
		switch (newState) {
		case 1:
			// Entering state 1 copies `groupCounter` into `messageTimer`.
			messageTimer = groupCounter;
			break;
		}

		prevState = state;
		state = newState;
	}

	public static void addScore(int points) {
		if (Game.isScoreStage() || Game.isChallengeStage()) {
			actionTimer += points;
			Game.addScore(points);
		}
	}

	private static Actor createTrap(int x, int y) {
		// Builds a 16-entry spawn record for a kind-41 actor. Coordinates are stored as plain
		// pixels, and slot 15 stays 0.
		short[] data = new short[16];
		data[0] = (short) 41;
		data[1] = (short) -1;
		data[2] = (short) GLLib.fromFixed(x);
		data[3] = (short) GLLib.fromFixed(y);
		data[4] = (short) 0;
		data[5] = (short) 0;
		data[6] = (short) 20;
		data[7] = (short) 400;
		data[11] = (short) -1;
		data[8] = (short) 0;
		data[12] = (short) 0;
		data[9] = (short) 0;
		data[10] = (short) -1;
		data[13] = (short) -1;
		data[14] = (short) -1;
		return createFromData(41, data);
	}

	static boolean isKindFour(int entityKind) {
		// This check and the three after it each accept a base kind k and k+14.
		switch (entityKind) {
		case 4:
		case 18:
			return true;

		default:
			return false;
		}
	}

	static boolean isKindFive(int entityKind) {
		switch (entityKind) {
		case 5:
		case 19:
			return true;

		default:
			return false;
		}
	}

	static boolean isKindSix(int entityKind) {
		switch (entityKind) {
		case 6:
		case 20:
			return true;

		default:
			return false;
		}
	}

	static boolean isKindSeven(int entityKind) {
		switch (entityKind) {
		case 7:
		case 21:
			return true;

		default:
			return false;
		}
	}

	static boolean isSpecialKind(int entityKind) {
		return entityKind == 2 || entityKind == 13 || entityKind == 23;
	}

	static int getCellX(int val) {
		// Turns a fixed-point position into pixels relative to the scroll of layer 0.
		return (val >> 8) - MapSoundRenderer.getScrollX(0);
	}

	static int getCellY(int val) {
		return (val >> 8) - MapSoundRenderer.getScrollY(0);
	}

	private void setPrevState(int newState) {
		prevState = state;
		state = newState;
	}

	private static int[] lookupPair(int index) {
		int[] pair = new int[2];

		// Returns {0,0} for a null table, a negative index or no match; otherwise the first
		// matching group wins.
		if (pairTable == null || index < 0) {
			return pair;
		}
		for (int i = 0; i < pairTable.length; i += 4) {
			if (index == pairTable[i + 2]) {
				pair[0] = pairTable[i];
				pair[1] = pairTable[i + 1];
				return pair;
			}
		}
		return pair;
	}

	private int getCount(int index) {
		// Returns the centre X of the rectangle selected by the same 0 to 3 indexes as
		// `checkReachable`; any other index uses `bounds`.
		switch (index) {
		case 0:
			return centerX(hitRect);
		case 1:
			return centerX(hitBox);
		case 2:
			return centerX(altBounds);
		case 3:
			return centerX(bounds);
		}
		return centerX(bounds);
	}

	private int getSum(int index) {
		// Returns the centre Y of the selected rectangle, with the same fallback to `bounds`.
		switch (index) {
		case 0:
			return centerY(hitRect);
		case 1:
			return centerY(hitBox);
		case 2:
			return centerY(altBounds);
		case 3:
			return centerY(bounds);
		}
		return centerY(bounds);
	}

	private boolean checkReachable(int mode) {
		// Refreshes the chosen rectangle and tests it against the view. Empty rectangles and mode
		// 2 give false, and mode 3 skips the empty check.
		switch (mode) {
		case 0:
			setHitMode(0);
			if (!Game.isEmptyRect(hitRect)) {
				return Game.intersects(hitRect, Game.viewRect);
			}
			break;
		case 1:
			setHitMode(1);
			if (!Game.isEmptyRect(hitBox)) {
				return Game.intersects(hitBox, Game.viewRect);
			}
			break;
		case 3:
			setHitMode(3);
			return Game.intersects(bounds, Game.viewRect);
		}
		return false;
	}

	// Diagonal movers pick the frame and mirroring from the direction in params[1].
	private void playDirectionalFrame(int frame, int unused) {
		if (usesDiagonalFrames()) {
			switch (params[1]) {
			case 1:
				this.setFrame(frame, 1);
				setFlipped(false);
				break;
			case 3:
				this.setFrame(frame + 1, 1);
				setFlipped(false);
				break;
			case 5:
				this.setFrame(frame + 1, 1);
				setFlipped(true);
				break;
			case 7:
				this.setFrame(frame, 1);
				setFlipped(true);
				break;
			}
		} else if (params[1] != 4 && (params[1] != 6 || params[6] <= 0)
				&& (params[1] != 2 || params[6] <= 0)) {
			this.setFrame(frame, 1);
		} else {
			this.setFrame(frame + 1, 1);
		}
	}

	private boolean tryMove(int dir) {
		// Wraps by a single turn only, so -1 becomes 7 and 8 becomes 0.
		if (dir < 0) {
			dir += 8;
		} else if (dir > 7) {
			dir -= 8;
		}
		if (dir == params[37]) {
			return false;
		}

		int xStep = 0;
		int yStep = 0;

		// Direction 0 is -Y and the numbers turn clockwise: 2 is +X, 4 is +Y and 6 is -X, with odd
		// values the diagonals. Diagonals move the full range on both axes.
		switch (dir) {
		case 0:
			yStep = -1;
			xStep = 0;
			break;
		case 1:
			yStep = -1;
			xStep = 1;
			break;
		case 2:
			yStep = 0;
			xStep = 1;
			break;
		case 3:
			yStep = 1;
			xStep = 1;
			break;
		case 4:
			yStep = 1;
			xStep = 0;
			break;
		case 5:
			yStep = 1;
			xStep = -1;
			break;
		case 6:
			yStep = 0;
			xStep = -1;
			break;
		case 7:
			yStep = -1;
			xStep = -1;
			break;
		default:
			yStep = 1;
			xStep = 1;
			break;
		}

		int len = getRange();

		// deltaX and deltaY are stored only when canStandAt reports true for the target point.
		// Otherwise they are left unchanged.
		if (canStandAt(posX + xStep * len, posY + yStep * len)) {
			deltaX = xStep * len;
			deltaY = yStep * len;
			return true;
		}
		return false;
	}

	private static boolean isNotTwo(int type) {
		return type != 2;
	}

	private int getEdgeY(int mode) {
		int result = 0;
		switch (mode) {
		case 0:
			// Mode 0 goes 84 pixels up, moves to the next tile row, and adds 28. For Y = 200:
			// 116/36 = 3, then 4*36+28 = 172. Mode 4 mirrors this downward. Any other mode returns
			// 0.
			result = ((posY - 21504 >> 8) / 36 + 1) * 36 + 28 << 8;
			break;
		case 4:
			result = (posY + 21504 >> 8) / 36 * 36 - 28 << 8;
			break;
		}
		return result;
	}

	private int getEdgeX(int mode) {
		int result = 0;
		switch (mode) {
		case 2:
			// Mode 2 goes 114 pixels right, snaps down to the tile edge, and subtracts 38. Mode 6
			// mirrors this to the left. Any other mode returns 0.
			result = (posX + 29184 >> 8) / 36 * 36 - 38 << 8;
			break;
		case 6:
			result = ((posX - 29184 >> 8) / 36 + 1) * 36 + 38 << 8;
			break;
		}
		return result;
	}

	private void randomStep(int type) {
		int randomValue = 0;
		switch (type) {
		// Type 1 picks an idle frame from weighted bands of a 0 to 99 roll. A normal actor whose
		// wait is -1 also gets flag 131072 and is marked dirty.
		case 1:
			randomValue = Game.random(0, 99);
			if (randomValue < 60) {
				this.setFrame(Game.random(0, 4) + 6, -1);
			} else if (randomValue < 80) {
				this.setFrame(Game.random(5, 7) + 6, -1);
			} else if (randomValue < 90) {
				this.setFrame(14, -1);
			} else {
				this.setFrame(Game.random(9, 11) + 6, -1);
			}
			if (this.isNormal() && params[7] == -1) {
				this.addFlag(131072);
				dirty = true;
			}
			break;
		case 2:
			// Type 2 plays params[0] or the frame after it.
			this.setFrame(params[0] + Game.random(0, 1), 1);
			break;
		}
		prevState = state;
		state = type;
	}

	private void markTiles(int mode) {
		if (hitBox == null) {
			setHitMode(1);
		}
		// Mode 3 writes tile code 12 for actors with flag 512 and code 1 otherwise; every other
		// mode writes code 2 over the `hitBox` area.
		if (mode == 3) {
			if (hasFlag(512)) {
				Game.fillTiles(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 12);
			} else {
				Game.fillTiles(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 1);
			}
		} else {
			Game.fillTiles(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 2);
		}
	}

	public static int getDirectionIndex(int val) {
		int result = -1;
		// Maps a 256-step angle to 8 sectors. Shared boundaries go to the first branch, so 208
		// gives 0. Anything from 240 up gives 2, and negatives give -1.
		if (val >= 176 && val <= 208) {
			result = 0;
		} else if (val >= 208 && val <= 240) {
			result = 1;
		} else if (val >= 240 || val >= 0 && val <= 16) {
			result = 2;
		} else if (val >= 16 && val <= 48) {
			result = 3;
		} else if (val >= 48 && val <= 80) {
			result = 4;
		} else if (val >= 80 && val <= 112) {
			result = 5;
		} else if (val >= 112 && val <= 144) {
			result = 6;
		} else if (val >= 144 && val <= 176) {
			result = 7;
		}
		return result;
	}

	public static int getDirectionAngle(int index) {
		int result = 0;
		// Returns each sector's centre angle, the reverse of `getDirectionIndex`. Index 2 and
		// unknown indexes give 0, which falls in sector 2.
		switch (index) {
		case 0:
			result = 192;
			break;
		case 1:
			result = 224;
			break;
		case 3:
			result = 32;
			break;
		case 4:
			result = 64;
			break;
		case 5:
			result = 96;
			break;
		case 6:
			result = 128;
			break;
		case 7:
			result = 160;
			break;
		}
		return result;
	}

	public static int findSlotById(int id) {
		// Returns the first live slot with this id, or -1 for a negative id or no match.
		if (id >= 0) {
			for (int i = 0; i < adCount; i++) {
				if (adRegistry[i] != null
						&& adRegistry[i].id == id) {
					return i;
				}
			}

			return -1;
		} else {

			return -1;
		}
	}

}
