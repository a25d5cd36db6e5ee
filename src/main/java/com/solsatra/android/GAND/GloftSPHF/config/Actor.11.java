/*
 * Runs per-frame behaviour for several kinds of world actors and holds static lookup helpers that
 * share tables with GameWorld; positions are fixed-point, and shifting right by 8 gives pixels.
 * Two trigger routines watch whether the player stands inside the actor's bounds rectangle and
 * step a small state machine through fade-out, moving the player, resetting the camera and
 * fade-in. An attacking actor damages the player and companion on overlap, records how far beyond
 * each screen edge it lies, and in state 4 spawns new kind-11 actors in up to four directions. A
 * walker steers toward SearchNode waypoints taken from the static pickups table. The static timers
 * blockTimer and fireCooldown are shared by every instance and only count down in tickTimers.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor
{
	private static int moveStartX;
	private static int moveStartY;
	private static int midX;
	private static int floorY;
	private static int sWaveIndex;
	private static int sKillCount;
	private static int moveStep;
	private static int moveCost;
	/**
	 * Fixed 1000-slot table; findTemplate scans only the first objectCount entries.
	 */
	public static SearchNode[] pickups = new SearchNode[1000];
	public static int objectCount = 0;
	/**
	 * While positive, isBlocked is true, which stops state-3 walking and state-4 spawning in
	 * updateAttack.
	 */
	private static int blockTimer;
	/**
	 * One cooldown for all actors: after any actor hits the player it is set to that actor's
	 * params[4], so no actor can hit the player again until it has been ticked back to zero.
	 */
	private static int fireCooldown;
	private static Actor[] units;
	private static int unitCount;
	private static int[] perTypeCounts;
	private static int messageValue;
	private static int nextId;
	int state;
	int previousAction;
	int kind;
	int posX;
	int posY;
	int screenX;
	int screenY;
	int flags;
	int[] params;
	int[] bounds2;
	int[] attackBounds;
	int cooldown3;
	int typeId;
	public SearchNode bonus;
	SpriteEngine sprite;
	ScriptRunner payload;
	Actor target;
	Actor kickStarter;
	/**
	 * Trigger rectangle that the player's position is tested against in updateFollow2 and
	 * startEvent.
	 */
	int[] bounds = new int[4];

	/**
	 * State 0 waits for a key press, state 1 plays the player's animation and drives the optional
	 * kickStarter actor through its states, and state 2 moves the player once the fade is done.
	 * Leaving the rectangle or losing control resets the state to 0.
	 */
	private void updateFollow2() {
		// Flag 16 is set every frame and cleared only while idle in state 0 with the player inside
		// the rectangle.
		this.addFlags(16);
		if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, this.bounds) && GameWorld.player.isControllable()) {
			// Both linked actors are looked up once and then cached in fields.
			if (this.params[2] > 0 && this.kickStarter == null) {
				this.kickStarter = GameWorld.findActor(this.params[2]);
			}
			if (this.target == null) {
				this.target = GameWorld.findActor(this.params[9]);
			}
			if (this.state == 0) {
				this.clearFlags(16);
				if (GameWorld.isKeyPressed(16416)) {
					// The key is cleared once read, so a single press starts the sequence only
					// once.
					GameWorld.clearKey(16416);
					this.state = 1;
					GameWorld.player.setAnimation(this.params[7]);
					if (!GameWorld.player.isInAltMode()) {
						GameWorld.player.setState(75);
					}
					else {
						GameWorld.player.setState(53);
					}
				}
			}
			else if (this.state == 1) {
				// The player's animation and the fade wait until kickStarter, if there is one,
				// reaches state params[5]. Until then it is pushed from state params[3] to
				// params[4], and from params[4] to params[5] once that animation has finished.
				if (this.kickStarter == null || this.kickStarter.getState() == this.params[5]) {
					// A negative params[6] skips the player animation and goes straight to the
					// fade.
					if (GameWorld.player.isAnimation(this.params[6]) && GameWorld.player.sprite.isFinished() || this.params[6] < 0) {
						GameWorld.startFade(4);
						this.state = 2;
					}
					else {
						GameWorld.player.playAnimation(this.params[6], 1);
					}
				}
				else if (this.kickStarter.getState() == this.params[3]) {
					this.kickStarter.sendState(this.params[4], 1);
				}
				else if (this.kickStarter.getState() == this.params[4] && this.kickStarter.sprite.isFinished()) {
					this.kickStarter.sendState(this.params[5], -1);
				}
			}
			else if (this.state == 2 && GameWorld.isFadeDone()) {
				GameWorld.player.setAnimation(this.params[8]);
				GameWorld.player.animationId = this.params[8];
				GameWorld.player.posX = this.target.getPathCount(3);
				GameWorld.player.posY = this.target.getPathSum(3);
				// Subtracting 200 and 120 puts the player at the centre of a 400x240 view, the
				// same screen size the offscreen checks in updateAttack use.
				GameWorld.setCamera((GameWorld.player.posX >> 8) - 200, (GameWorld.player.posY >> 8) - 120);
				GameWorld.cameraOffsetX = -200;
				GameWorld.cameraOffsetY = -120;
				// Any camera follow target is dropped so the default camera mode takes over at the
				// new spot.
				if (GameWorld.cameraTarget != null) {
					GameWorld.cameraTarget = null;
					GameWorld.setCameraMode(GameWorld.defaultCameraMode);
				}
				GameWorld.endFade(4);
			}
		}
		else {
			this.state = 0;
		}
	}

	/**
	 * Same idea as updateFollow2 but with no key: entering the rectangle freezes the player in
	 * state 75 and starts the fade at once. After the fade, the player is placed on the SearchNode
	 * with id params[2].
	 */
	private void startEvent() {
		if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, this.bounds)) {
			if (this.state == 0) {
				GameWorld.player.setState(75);
				GameWorld.startFade(4);
				this.state = 1;
				// A positive params[4] picks a script track, which is started and run straight
				// away.
				if (this.params[4] > 0) {
					(this.payload = new ScriptRunner()).start(ScriptRunner.indexOfTrack(this.params[4]));
					this.payload.resume();
					this.updateBehavior();
				}
			}
			else if (this.state == 1 && GameWorld.isFadeDone()) {
				if (this.bonus == null) {
					this.bonus = findTemplate(this.params[2]);
				}
				GameWorld.player.bonus = this.bonus;
				GameWorld.player.setState(76);
				GameWorld.player.posX = this.bonus.x;
				GameWorld.player.posY = this.bonus.y;
				// Terrain code 12 turns flag 512 on with cooldown3 70, and anything else turns it
				// off with 20. updateBehavior5 uses the same pairing.
				if (GameWorld.player.updateCenterTerrain() == 12) {
					GameWorld.player.addFlags(512);
					GameWorld.player.cooldown3 = 70;
				}
				else {
					GameWorld.player.clearFlags(512);
					GameWorld.player.cooldown3 = 20;
				}
				GameWorld.setCamera((this.bonus.x >> 8) - 200, (this.bonus.y >> 8) - 120);
				GameWorld.cameraOffsetX = -200;
				GameWorld.cameraOffsetY = -120;
				if (this.params[3] != -1 && this.target == null) {
					this.target = GameWorld.findActor(this.params[3]);
				}
				// The target actor runs its logic once. The camera is then updated, set to its own
				// computed position and updated again, all before the fade ends.
				if (this.target != null) {
					if (GameWorld.cameraTarget != null) {
						GameWorld.cameraTarget = null;
						GameWorld.setCameraMode(GameWorld.defaultCameraMode);
					}
					this.target.runLogic(false);
					GameWorld.updateCamera();
					GameWorld.setCamera(GameWorld.cameraX, GameWorld.cameraY);
					GameWorld.updateCamera();
				}
				if (GameWorld.cameraTarget != null) {
					GameWorld.cameraTarget = null;
					GameWorld.setCameraMode(GameWorld.defaultCameraMode);
				}
				GameWorld.endFade(4);
				// Tells GameWorld that this move has been done.
				GameWorld.warpFinished = true;
			}
		}
		else {
			this.state = 0;
		}
	}

	private static boolean isBlocked() {
		return Actor.blockTimer > 0;
	}

	private boolean hasTarget() {
		return this.params[2] > 0;
	}

	/**
	 * Both shared timers count down by one per call and stop at zero.
	 */
	public static void tickTimers() {
		if (Actor.blockTimer > 0) {
			--Actor.blockTimer;
		}
		if (Actor.fireCooldown > 0) {
			--Actor.fireCooldown;
		}
	}

	private void updateAttack() {
		if (this.isStunned()) {
			return;
		}
		if (this.updateBehavior()) {
			return;
		}
		// params[2] counts down to zero. While it is positive, hasTarget is true, so states 2 and
		// 4 do nothing below.
		if (this.params[2] > 0) {
			--this.params[2];
		}
		if (Actor.fireCooldown <= 0) {
			this.updateBounds(0);
			GameWorld.player.updateBounds(1);
			if (canInteract(this, GameWorld.player) && GameWorld.rectsIntersect(this.attackBounds, GameWorld.player.bounds2)) {
				this.attackWith(GameWorld.player, 300, 21, 0, 0, -1);
				Actor.fireCooldown = this.params[4];
			}
		}
		// The companion is checked only every 32nd frame and does not touch fireCooldown, so it
		// can take damage while the player is protected by the cooldown.
		if (GameWorld.companion != null && GLLib.frameCounter % 32 == 0) {
			this.updateBounds(0);
			GameWorld.companion.updateBounds(1);
			if (canInteract(this, GameWorld.companion) && GameWorld.rectsIntersect(this.attackBounds, GameWorld.companion.bounds2)) {
				GameWorld.companion.applyDamage(300, 21, -1);
			}
		}
		this.saveScreenPos();
		// distance by which this actor lies outside the screen in its spawn direction
		int n2;
		// params[3] is a direction bit (1 bottom, 16 top, 64 right, 4 left). Each
		// GameWorld.offscreen* field keeps the smallest value seen, with 0 meaning unset. For
		// example, direction 1 with screenY 260 gives n2 = 20.
		if (this.params[3] <= 0) {
			n2 = -1;
		}
		else {
			switch (this.params[3]) {
			case 1: {
				if (this.screenX >= 0 && this.screenX <= 400) {
					n2 = this.screenY - 240;
					if (GameWorld.offscreenBottom == 0 || GameWorld.offscreenBottom > n2) {
						GameWorld.offscreenBottom = n2;
						break;
					}
					break;
				}
				n2 = -1;
				break;
			}
			case 16: {
				if (this.screenX >= 0 && this.screenX <= 400) {
					n2 = 0 - this.screenY;
					if (GameWorld.offscreenTop == 0 || GameWorld.offscreenTop > n2) {
						GameWorld.offscreenTop = n2;
						break;
					}
					break;
				}
				n2 = -1;
				break;
			}
			case 64: {
				if (this.screenY >= 0 && this.screenY <= 240) {
					n2 = this.screenX - 400;
					if (GameWorld.offscreenRight == 0 || GameWorld.offscreenRight > n2) {
						GameWorld.offscreenRight = n2;
						break;
					}
					break;
				}
				n2 = -1;
				break;
			}
			case 4: {
				if (this.screenY >= 0 && this.screenY <= 240) {
					n2 = 0 - this.screenX;
					if (GameWorld.offscreenLeft == 0 || GameWorld.offscreenLeft > n2) {
						GameWorld.offscreenLeft = n2;
						break;
					}
					break;
				}
				n2 = -1;
				break;
			}
			default: {
				n2 = -1;
				break;
			}
			}
		}
		// Only a positive distance, meaning the actor is past that edge, is recorded. The mask is
		// replaced if it is empty or already holds these bits, and otherwise the bits are ORed in.
		if (n2 > 0) {
			if (GameWorld.offscreenDirections == 0 || hasBits(GameWorld.offscreenDirections, this.params[3])) {
				GameWorld.offscreenDirections = this.params[3];
			}
			else {
				GameWorld.offscreenDirections |= this.params[3];
			}
		}
		switch (this.state) {
		case 0: {
			if (this.typeId != -1) {
				this.params[5] = this.typeId;
				this.params[6] = this.typeId;
			}
			this.randomWalk(4);
			break;
		}
		case 2: {
			if (!this.hasTarget()) {
				this.randomWalk(4);
			}
			break;
		}
		case 3: {
			if (!isBlocked()) {
				this.randomWalk(1);
			}
			break;
		}
		case 4: {
			if (this.hasTarget()) {
				break;
			}
			// params[3] is a mask of the pending spawn directions: bits 0, 2, 4 and 6, matching
			// the values 1, 4, 16 and 64 used above.
			if (this.params[3] > 0) {
				if (!isBlocked()) {
					Actor actor = null;
					// spawn one new actor for each direction bit still set
					for (int bit = 0; this.params[3] >> bit != 0; ++bit) {
						if ((this.params[3] >> bit & 0x1) != 0x0) {
							int n3 = 0;
							int n4 = 0;
							int n5 = 0;
							switch (bit) {
							case 0: {
								// Bit 0 checks the tile 60 px above (15360>>8). If isNotStance is
								// true, the child appears 40 px above (10240>>8) heading 1;
								// otherwise it is put at the edge with heading 0. Bits 2, 4 and 6
								// mirror this with 67 px and 45 px offsets.
								if (isNotStance(GameWorld.getTileAt(this.posX >> 8, (this.posY - 15360) >> 8))) {
									n3 = this.posX;
									n4 = this.posY - 10240;
									n5 = 1;
									break;
								}
								n3 = this.posX;
								n4 = this.edgeYForDir(0);
								n5 = 0;
								break;
							}
							case 2: {
								if (isNotStance(GameWorld.getTileAt((this.posX + 17152) >> 8, this.posY >> 8))) {
									n3 = this.posX + 11520;
									n4 = this.posY;
									n5 = 4;
									break;
								}
								n3 = this.edgeXForDir(2);
								n4 = this.posY;
								n5 = 0;
								break;
							}
							case 4: {
								if (isNotStance(GameWorld.getTileAt(this.posX >> 8, (this.posY + 15360) >> 8))) {
									n3 = this.posX;
									n4 = this.posY + 10240;
									n5 = 16;
									break;
								}
								n3 = this.posX;
								n4 = this.edgeYForDir(4);
								n5 = 0;
								break;
							}
							case 6: {
								if (isNotStance(GameWorld.getTileAt((this.posX - 17152) >> 8, this.posY >> 8))) {
									n3 = this.posX - 11520;
									n4 = this.posY;
									n5 = 64;
									break;
								}
								n3 = this.edgeXForDir(6);
								n4 = this.posY;
								n5 = 0;
								break;
							}
							}
							// The short array is the new actor's spawn record: kind 11, tile
							// coordinates, and this actor's params, flags and cooldown3.
							actor = createActor(11, new short[] { 11, -1, (short)GLLib.fixedToInt(n3), (short)GLLib.fixedToInt(n4), (short)this.params[0], (short)this.flags, (short)this.cooldown3, (short)this.params[1], (short)n5, (short)this.params[4], (short)this.params[5], (short)this.params[7] });
							if (actor != null) {
								// Only the first child spawned gets this actor's params[6]; later
								// children get -1.
								actor.params[6] = this.params[6];
								this.params[6] = -1;
								// A heading of 0 means the spot was not open. That child starts in
								// walk mode 1 and this actor's cooldown3 goes up by one. Otherwise
								// the child walks in mode 2 with params[2] taken from randomRange
								// between params[1]-2 and params[1]+1.
								if (n5 == 0) {
									++this.cooldown3;
									actor.randomWalk(1);
								}
								else {
									actor.randomWalk(2);
									actor.params[2] = GameWorld.randomRange(actor.params[1] - 2, actor.params[1] + 1);
								}
							}
							// The bit is cleared even when createActor returned null, so each
							// direction is tried only once. Flag 4 drops once no directions are
							// left.
							this.params[3] &= ~(1 << bit);
							if (this.params[3] == 0) {
								this.clearFlags(4);
							}
						}
					}
					// Only switches to walk mode 1 while the world holds fewer than 199 spawned
					// actors.
					if (actor != null && GameWorld.spawnCount < 199) {
						++this.cooldown3;
						this.randomWalk(1);
					}
					break;
				}
				break;
			}
			break;
		}
		}
	}

	private boolean isAtTarget() {
		return this.getTileLayer() == GameWorld.tileLayers[17];
	}

	/**
	 * A waypoint walker. States 4 and 5 walk toward the bonus node. The groups 6-8, 9-11 and 12-14
	 * each wait for an animation, follow a curve, and then go on to the node named by parentX.
	 * State 15 ends the sequence.
	 */
	private void updateBehavior5() {
		if (this.isStunned()) {
			return;
		}
		if (this.updateBehavior()) {
			return;
		}
		switch (this.state) {
		case 0: {
			if ((this.bonus = findTemplate(this.params[5])) != null) {
				this.bonus.computeSortKey();
				// 768 is the default speed used when no node gives a distance.
				this.params[3] = 768;
				this.setDirectionAction(5);
				break;
			}
			this.setDirectionAction(1);
			break;
		}
		case 12:
		case 9:
		case 6: {
			if (this.sprite.isFinished()) {
				this.setDirectionAction(this.state + 1);
				break;
			}
			break;
		}
		case 15: {
			if (this.sprite.isFinished()) {
				GameWorld.onSequenceEnd();
				break;
			}
			break;
		}
		case 14:
		case 11:
		case 8: {
			if (this.sprite.isFinished()) {
				this.setDirectionAction(1);
				if (this.bonus != null) {
					this.bonus = findTemplate(this.bonus.parentX);
					if (this.bonus != null) {
						this.bonus.computeSortKey();
						break;
					}
					break;
				}
				break;
			}
			break;
		}
		case 1: {
			if (this.bonus != null) {
				this.setDirectionAction(5);
				break;
			}
			break;
		}
		case 3: {
			if (this.sprite.isFinished()) {
				this.setDirectionAction(this.previousAction);
			}
			break;
		}
		case 13:
		case 10:
		case 7: {
			// move along a quadratic curve, one step per frame
			if (Actor.moveStep <= Actor.moveCost) {
				GLLib.quadBezier(GameWorld.toScreenX(Actor.moveStartX), GameWorld.toScreenY(Actor.moveStartY), GameWorld.toScreenX(Actor.midX), GameWorld.toScreenY(Actor.floorY), GameWorld.toScreenX(Actor.sWaveIndex), GameWorld.toScreenY(Actor.sKillCount), Actor.moveStep * GLLib.bezierOne / Actor.moveCost);
				this.screenX = GLLib.bezierX;
				this.screenY = GLLib.bezierY;
				this.restoreScreenPos();
				++Actor.moveStep;
				break;
			}
			// State 7 ends with flag 512 set and cooldown3 70, state 10 with it cleared and 20,
			// and state 13 leaves both as they are.
			if (this.state == 7) {
				this.addFlags(512);
				this.cooldown3 = 70;
			}
			else if (this.state == 10) {
				this.clearFlags(512);
				this.cooldown3 = 20;
			}
			this.setDirectionAction(this.state + 1);
			break;
		}
		case 5:
		case 4: {
			int terrain = this.updateCenterTerrain();
			if (terrain == 12) {
				this.addFlags(512);
				this.cooldown3 = 70;
			}
			else if (terrain == 1) {
				this.clearFlags(512);
				this.cooldown3 = 20;
			}
			int n = this.params[3];
			if (this.bonus != null) {
				n = GLLib.scaleDistance(this.bonus.distance);
			}
			// Speed is the base plus 1000. For example, the default 768 gives 1768, which is above
			// 768, so action 5 is chosen; action 4 needs a base of -232 or less.
			n += 1000;
			if (n <= 768) {
				this.setDirectionAction(4);
			}
			else {
				this.setDirectionAction(5);
			}
			final int[] params = this.params;
			// The stepPath result is kept in params[6]. Results 2 and 4 take on the node's cost
			// and depth as the new heading, and 1 stops the walker.
			final int step = this.stepPath(n, GLLib.frameDelta);
			params[6] = step;
			if (step == 2 || step == 4) {
				if (this.bonus.cost != -1) {
					this.params[2] = this.bonus.cost;
					this.setDirectionFrame(this.bonus.depth, -1, 0);
				}
				break;
			}
			if (step == 1) {
				this.setDirectionAction(1);
				break;
			}
			final int x = this.bonus.x;
			final int y = this.bonus.y;
			// The action is restarted only when the heading toward the node changes, so the
			// animation is not reset every frame.
			final int angle = angleBetween(x - this.posX, y - this.posY);
			if (this.params[2] != angle) {
				this.params[2] = angle;
				this.setDirectionAction(this.state);
				break;
			}
			break;
		}
		}
	}

	public static int allocateId() {
		return Actor.nextId++;
	}

	/**
	 * Returns the first entry whose id matches; a negative id never matches.
	 */
	public static SearchNode findTemplate(final int n) {
		if (n >= 0) {
			for (int i = 0; i < Actor.objectCount; ++i) {
				if (Actor.pickups[i] != null && Actor.pickups[i].id == n) {
					return Actor.pickups[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the first kind-20 actor with a matching typeId.
	 */
	private static Actor findByType(final int n) {
		for (int i = 0; i < GameWorld.actorCount; ++i) {
			final Actor actor = GameWorld.actors[i];
			if (actor != null && actor.kind == 20 && actor.typeId == n) {
				return actor;
			}
		}
		return null;
	}

	public static void resetIds() {
		Actor.messageValue = 0;
		Actor.nextId = 10000;
	}

	private static int countActive() {
		int n = 0;
		for (int i = 0; i < Actor.unitCount; ++i) {
			final Actor actor = Actor.units[i];
			if (actor != null) {
				if (!isDisabled(actor)) {
					++n;
				}
			}
		}
		return n;
	}

	private static Actor findByParam(final int n) {
		for (int i = 0; i < GameWorld.actorCount; ++i) {
			final Actor actor = GameWorld.actors[i];
			if (actor != null) {
				if (actor.kind == 20) {
					if (actor.params[3] == n) {
						return actor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Weighted sum. For example, counts {2, 1} with weights {5, 3} give 13.
	 */
	private static int computeWeight() {
		int n = 0;
		for (int i = 0; i < Actor.perTypeCounts.length; ++i) {
			n += Actor.perTypeCounts[i] * GameTables.unitWeights[i];
		}
		return n;
	}

	/**
	 * The scan does not stop early, so when ids repeat the last match in units wins.
	 */
	public static Actor findUnitById(final int n) {
		Actor unit = null;
		for (int i = 0; i < Actor.unitCount; ++i) {
			final Actor actor = Actor.units[i];
			if (actor != null && actor.typeId == n) {
				unit = actor;
			}
		}
		return unit;
	}

	private boolean isDoubleShot() {
		return this.params[15] >= 2;
	}
}
