/*
 * Drives the player unit. tick lowers timers, starts automatic reloads, applies projectile hits,
 * picks an auto-aim target and keeps health, mana and meters up to date, then runs the logic of
 * the current numeric state. Most state changes go through setState, which starts the new state's
 * animation and motion while super.state still holds the old value, and stores the new value last.
 * Walking runs handleMoveInput, then resolveWallHits (bounds, blockers, tiles, slides), then
 * moveAndCollide (stairs snaps, slide speed). Ammunition sits in slotTable as 24 triples of id,
 * stock and reserve, and static fields such as cameraBounds, the timers and the popups are shared
 * by the whole class.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

final class PlayerController extends Unit {
    /**
     * Ticks left on the speed boost. tickTimers lowers it once per player tick and isBoosted reads
     * it, so computeCost applies speedBonus only while this is above zero.
     */
    private static int boostTicks;
    /**
     * Counted down by tickTimers and set to zero by newGame.
     */
    private static int shieldTicks;
    /**
     * While this is above zero, applyTerrainSpeed treats the player as off any platform. That
     * skips both the platform slowdown and the release of the platform reference.
     */
    private static int freezeTicks;
    /**
     * Drop height, in fixed point, at which entering state 24 makes the fall fatal.
     * setFallLimit(0) stores 71680, which is 71680 >> 8 = 280 pixels, or ten 28-pixel tiles.
     */
    private static int fallLimit;
    /**
     * Exposed through getCameraX and getCameraY.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Percentage added to computeCost damage while boostTicks is above zero. newGame sets 100 when
     * item 11 is in stock, which doubles the damage.
     */
    static int speedBonus;
    /**
     * Heal popups on effectSprites[5], created the first time an item is used, and advanced by
     * tick on each ready frame. popupTop shows sequence 79 on a revive and 81 on a low-health
     * heal; popupBottom shows 80.
     */
    static TileMapManager popupTop;
    static TileMapManager popupBottom;
    static int reserved;
    /**
     * Left, top, right and bottom in pixels, treated by resolveWallHits as hard edges.
     * resetCameraBounds restores them to the screen size.
     */
    public static int[] cameraBounds = new int[4];
    /**
     * Consecutive ticks the player has met the idle-reload conditions; at 32 the reload starts.
     * applyHit sets it back to zero, and so does any tick that does not qualify.
     */
    private static int hitFrames = 0;
    /**
     * Turns on passive mana gain in tick and lets checkStateTransition start the special in mode
     * 0. setMode(0) sets it and newGame clears it.
     */
    private static boolean autoMode = false;
    /**
     * While set, tick drains one rage per tick, then health once rage is empty. setFastMode
     * refills rage to 720 every time it is called, whether it turns the mode on or off.
     */
    private static boolean fastMode = false;
    /**
     * resetRound runs one extra pass of the timers only when this equals 9999. It starts at -1.
     */
    private static long frameMarker = -1L;
    private static int hitX = 0;
    private static int hitY = 0;
    /**
     * -1 means no locked target. tick resets it whenever the current target leaves the screen or
     * fails canTarget. While it is not -1, the target search is skipped and only targetDir is
     * refreshed.
     */
    private static int targetIndex = -1;
    // animation frames on which the burst attack skips ahead, per upgrade level
    private static int[][] comboFrames = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};
    /**
     * Path for the jump states 26, 29 and 32. planPath fills the start, control and end points and
     * the step count, and updateJumpArc advances moveStep by one per tick along the curve.
     */
    private int moveStartX;
    private int moveStartY;
    private int moveMidX;
    private int moveTopY;
    private int moveEndX;
    private int moveEndY;
    private int moveStep;
    private int moveSteps;
    /**
     * Tile offsets given by setOffset. planPath adds them for sideways jumps and for a downward
     * jump with a non-zero offsetY.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Depth sort key. tick sets it to posY, zeroes it before the state switch, and sets it back to
     * posY if no state code wrote it.
     */
    int sortY;
    int rangeLimit;
    /**
     * Direction chosen by moveByInput during cutscene walking. -1 means none is chosen yet, so the
     * next call takes whatever it computes.
     */
    int turnDirection;
    /**
     * Holds bit 1 << dir for directions 0, 2, 4 and 6. scanTerrain sets a bit when three tiles in
     * a row in that direction carry bit 0x80.
     */
    private int blockedMask;
    /**
     * Direction bits of the current velocity, in the same layout as blockedMask: 0x1 for negative
     * y, 0x4 for positive x, 0x10 for positive y and 0x40 for negative x.
     */
    private int inputMask;
    /**
     * Angle to the candidate being tested in the target search. It is copied to targetDir when
     * that candidate becomes, or stays, the target.
     */
    private int candidateAngle;
    /**
     * When true, resolveWallHits leaves velocity and slideDir as they are after a collision,
     * instead of zeroing the blocked axes.
     */
    private boolean stunned;
    /**
     * Selected weapon slot, -1 for none. Slots come in groups of four (0-3 A, 4-7 B, 8-11 C, 12-15
     * D, 16-19 E, 20-23 F), and a slot also indexes a LevelData row of five values.
     */
    int slot;
    private int mode;
    /**
     * -1 means no class. percentBonusOne to percentBonusThree, applyHit and the regen bonus test
     * particular values, and setSpeedClass copies the value into GameEngine.savedSpeedClass.
     */
    private int speedClass;
    private int jumpClass;
    private int phase;
    /**
     * Angle the next shot aims at. It comes from the target search in tick, or is the facing angle
     * when tryAttack fires without a target.
     */
    private int targetDir;
    /**
     * Angle kept from the last attack. The fire states use it as the projectile angle when no
     * other rule applies.
     */
    private int lastDir;
    boolean lowHealth;
    /**
     * Current auto-aim target, chosen in tick. finishTarget is hit by state 49, linkedActor is
     * animated by state 35, carried makes isCarrying true and slows movement, and mount drives the
     * falls and idles of states 14 and 15.
     */
    Unit target;
    Unit finishTarget;
    Unit mount;
    Unit linkedActor;
    Unit carried;
    Unit spareUnit;
    int hitStreak;
    private boolean acted;
    public boolean visible;
    private boolean enabled;
    /**
     * False while linked through setLinked. In that case tryAttack does nothing and sustained fire
     * stops.
     */
    boolean canAct = true;
    private boolean isDying = false;
    /**
     * When false, tick consumes key mask 16010 every frame, so no state sees movement input.
     */
    private boolean inputEnabled = true;
    private boolean canAttack = true;
    /**
     * Slide chosen by resolveWallHits to get round a corner: 0 none, 1 negative y, 2 positive y, 3
     * negative x, 4 positive x. moveAndCollide turns it into full speed along that axis.
     */
    private int slideDir = 0;
    /**
     * Counts ticks in states 14 and 34 and milliseconds in state 7. setState zeroes it on entering
     * those states.
     */
    private int stateTimer = 0;
    /**
     * 24 triples of slot id, stock and reserve. newGame fills every entry with -1, so an id of -1
     * marks a free triple.
     */
    int[] slotTable = new int[72];
    /**
     * Consecutive ticks isFireHeld has seen the fire key. It resets on any tick the key is not
     * usable.
     */
    private int fireHoldTicks = 0;
    /**
     * While this is above zero, applyHit ignores hits. tick lowers it by one per active tick and
     * stops it at zero.
     */
    public int hitCooldown = 0;
    /**
     * While this is above zero, applyHit still reacts to a hit but subtracts no damage.
     */
    public int invulnTicks = 0;
    private boolean holding = false;
    /**
     * Ticks since fire was last pressed during the combo. States 46 and 47 set it to 3 on entry,
     * and comboAllowed needs 3 or less.
     */
    private int comboCount = 3;
    boolean foundSecret;
    public int markerX = 0;
    public int markerY = 0;
    /**
     * Set by state 24 on entry when the drop reaches fallLimit. On landing it sends the player to
     * a revive or game over instead of getting up.
     */
    private boolean fatalFall = false;

    /**
     * Decides whether unit may become the auto-aim target. The unit must not be friendly, must be
     * one of the listed kinds in its ready condition, must be alive, must lie inside the facing
     * arc or within 84, and hasLineOfSight(this, unit, 0) must be false. The kind 19 case also
     * needs the player to stand still, because it tests super.velX and super.velY.
     */
    private boolean canTarget(final Unit unit) {
        boolean targetable;
        if (Unit.isFriendly(unit, this)) {
            targetable = false;
        }
        else {
            int distance;
            if (this.isArenaMode()) {
                // In arena mode, distance is measured from a fixed screen point. << binds after +,
                // so the pixel sum is shifted into fixed point; for example, cameraLeft 100 gives
                // 340 << 8 = 87040.
                final int centerX = GameEngine.cameraLeft + 240 << 8;
                final int centerY = GameEngine.cameraTop + 160 << 8;
                distance = GameEngine.distance(unit.posX, unit.posY, centerX, centerY);
            }
            else {
                distance = GameEngine.unitDistance(unit, this);
            }
            targetable = (unit.kind == 19 && unit.sprite != null && unit.attrs[0] == 14
                    && (unit.getAnim() == 2 || unit.getAnim() == 12) && super.velX == 0 && super.velY == 0
                    || unit.kind == 12 && unit.isReadyToAct() || unit.kind == 1 && unit.canInteract()
                    || unit.kind == 22 && unit.canInteract() || unit.kind == 41 && unit.canInteract()
                    || unit.kind == 39 && unit.isStill()) && !Unit.isDead(unit)
                    && (this.inAim(unit) || distance <= 84) && !this.hasLineOfSight(this, unit, 0);
        }
        return targetable;
    }

    private boolean inAim(final Unit unit) {
        // Angle from the player to the unit, tested against facing attrs[35]. canTarget and the
        // fire states use this to decide whether the target is in front.
        final int angle = GLLib.atan2(unit.posX - super.posX, unit.posY - super.posY);
        return Unit.isWithinArc(super.attrs[35], angle);
    }

    public static void setAutoMode(final boolean value) {
        PlayerController.autoMode = value;
    }

    /**
     * Stock is the middle entry of a triple, so a slot found at index 2 is updated at
     * slotTable[7].
     */
    void addSlotStock(final int slotId, final int amount) {
        final int index = this.findSlot(slotId);
        this.slotTable[index * 3 + 1] += amount;
    }

    static void setSpeedBoost(final int bonus, final int ticks) {
        PlayerController.speedBonus = bonus;
        PlayerController.boostTicks = ticks;
    }

    /**
     * Cutscene walking. It scans the surrounding tiles and turns the velocity signs into direction
     * bits. When the movement runs into a blocked direction, it turns to the lowest such
     * direction, then plays animId in its terrain variant.
     */
    private void moveByInput(final int animId, final int loopFlag) {
        this.scanTerrain();
        this.inputMask = 0;
        if (super.velX > 0) {
            this.inputMask |= 0x4;
        }
        else if (super.velX < 0) {
            this.inputMask |= 0x40;
        }
        if (super.velY > 0) {
            this.inputMask |= 0x10;
        }
        else if (super.velY < 0) {
            this.inputMask |= 0x1;
        }
        // A block on either vertical side marks both vertical sides (0x11), and likewise for the
        // horizontal sides (0x44). So moving either way along an axis with one blocked end counts
        // as blocked.
        int blockedMask = this.blockedMask;
        if ((blockedMask & 0x11) != 0x0) {
            blockedMask |= 0x11;
        }
        if ((blockedMask & 0x44) != 0x0) {
            blockedMask |= 0x44;
        }
        int turnDirection;
        // The lowest bit that is both moving and blocked becomes the new direction. For example,
        // velX > 0 with only 0x4 blocked gives inputMask 0x4; the mask widens to 0x44, and the
        // loop stops at turnDirection 2. The loop always ends, because the combined mask is
        // non-zero in this branch.
        if ((this.inputMask & blockedMask) != 0x0) {
            for (turnDirection = 0; (this.inputMask & blockedMask & 1 << turnDirection) == 0x0; turnDirection++) {}
        }
        else {
            turnDirection = 0;
        }
        // The stored direction changes only when none is set yet, or when the player moves into a
        // blocked direction. Otherwise the previous facing is kept.
        if (this.turnDirection == -1 || (this.inputMask != 0 && (blockedMask & this.inputMask) != 0x0)) {
            this.turnDirection = turnDirection;
        }
        this.setFacing(this.turnDirection);
        this.playAction(animId, -1);
    }

    /**
     * Linear search of the 24 id entries, returning -1 when slotId has no triple. lookupSlot runs
     * the same search as a public method.
     */
    private int findSlot(final int slotId) {
        int index;
        for (index = 0; index < 24; index++) {
            if (slotId == this.slotTable[index * 3]) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    public static int resolveDir(final int value) {
        return GameEngine.directionOf(value);
    }

    /**
     * Maps an animation id to the zone passed to adjustByTerrain and isKindOf. Ids 2-445 give 0,
     * 450-517 give 1, and anything else, including -1 and 446-449, gives 2. For example, 454 gives
     * 1 and 548 gives 2.
     */
    private static int zoneOf(final int animId) {
        return animId > 1 && animId < 446 ? 0 : animId > 449 && animId < 518 ? 1 : 2;
    }

    /**
     * Turns a base speed into the effective one. On a live platform of kind 39 or 4 under the
     * player it becomes two thirds; while holding off a platform it becomes zero; any non-zero
     * result gets getRandomPos() added. For example, 3840 on a platform gives 7680 / 3 = 2560.
     */
    private int applyTerrainSpeed(int speed) {
        boolean onPlatform;
        if (PlayerController.freezeTicks > 0) {
            onPlatform = false;
        }
        else if (super.platform != null && (super.platform.kind == 39 || super.platform.kind == 4)) {
            super.platform.updateRect(0);
            if (GameEngine.pointInRect(super.posX, super.posY, super.platform.bounds2) && !Unit.isDead(super.platform)) {
                onPlatform = true;
            }
            else {
                super.platform = null;
                onPlatform = false;
            }
        }
        else {
            onPlatform = false;
        }
        if (onPlatform) {
            speed = (speed << 1) / 3;
        }
        else if (this.holding) {
            speed = 0;
        }
        // A zero speed stays zero, so holding or a zero base is never raised by the attribute 6
        // amount.
        return speed != 0 ? speed + this.getRandomPos() : speed;
    }

    /**
     * Side 1 needs corners 1, 4 and 5 free, and side 3 needs corners 3, 6 and 7. Any other side
     * checks only the corner with that index; moveAndCollide calls this with 2 and 0.
     */
    private boolean isDirClear(final int side) {
        return side == 1 ? !this.isBlocked(super.cornerIndices[1]) && !this.isBlocked(super.cornerIndices[4]) && !this.isBlocked(super.cornerIndices[5])
                : side == 3 ? !this.isBlocked(super.cornerIndices[3]) && !this.isBlocked(super.cornerIndices[6]) && !this.isBlocked(super.cornerIndices[7])
                : !this.isBlocked(super.cornerIndices[side]);
    }

    /**
     * In cutscene states, only tiles with bit 0x80 are open; otherwise isPassable decides on the
     * tile with that bit masked off. Outside cutscenes, each call also resyncs the draw layer from
     * the player's own tile: 12 means upper (flag 512, layer 70), 1 means lower (layer 20), and 13
     * depends on isAirborne.
     */
    private boolean isBlocked(final int tile) {
        // Read before getTileHere runs, so tile 13 uses the airborne state as it was on entry.
        final boolean upper = this.isAirborne();
        boolean blocked;
        if (this.isInCutscene()) {
            blocked = (tile & 0x80) == 0x0;
        }
        else {
            blocked = !this.isPassable(tile & ~0x80);
            final int here = this.getTileHere();
            if (here == 12) {
                this.addFlag(512);
                this.drawLayer = 70;
            }
            else if (here != 1) {
                if (here == 13) {
                    if (upper) {
                        this.addFlag(512);
                        this.drawLayer = 70;
                    }
                    else {
                        this.removeFlag(512);
                        this.drawLayer = 20;
                    }
                }
            }
            else {
                this.removeFlag(512);
                this.drawLayer = 20;
            }
        }
        return blocked;
    }

    /**
     * Runs one tick of keyed movement and returns whether a movement key counted. Without one, it
     * clears motion and enters fallbackState. With one, and an open tile, it rebuilds velocity
     * from the keys, adds platform motion, resolves walls, sets facing and animation, then moves.
     */
    private boolean handleMoveInput(final int fallbackState) {
        final boolean moving = GameEngine.isKeyHeld(16010);
        boolean handled;
        // In state 14, keys 4096 or 8192 count on their own. Otherwise, and in state 14 when
        // neither is held, key mask 16010 decides.
        if (super.state == 14 && (GameEngine.isKeyHeld(4096) || GameEngine.isKeyHeld(8192)) ? true : moving) {
            boolean canMove;
            if (!this.isInCutscene()) {
                this.getTileHere();
                // Outside cutscenes the centre corner 8 must be passable; in cutscenes the pixel's
                // tile needs bit 0x80. A blocked centre still returns true but moves nothing.
                canMove = this.isPassable(super.cornerIndices[8]);
            }
            else {
                canMove = (GameEngine.tileFlags(super.posX >> 8, super.posY >> 8) & 0x80) != 0x0;
            }
            if (canMove) {
                super.velX = 0;
                super.velY = 0;
                final int speedX = this.horizontalSpeed();
                final int speedY = this.verticalSpeed();
                // Diagonals come from keys 2, 128, 8 and 512, or from a vertical plus horizontal
                // pair. Both axes are scaled by 707/1000 so the speed along the path stays close
                // to the straight speed: 3840 gives 2714 per axis, because the division truncates
                // toward zero.
                if (GameEngine.isKeyHeld(2) || (GameEngine.isKeyHeld(1024) && GameEngine.isKeyHeld(4096))) {
                    super.velX = -speedX * 707 / 1000;
                    super.velY = -speedY * 707 / 1000;
                }
                else if (GameEngine.isKeyHeld(128) || (GameEngine.isKeyHeld(2048) && GameEngine.isKeyHeld(4096))) {
                    super.velX = -speedX * 707 / 1000;
                    super.velY = speedY * 707 / 1000;
                }
                else if (GameEngine.isKeyHeld(8) || (GameEngine.isKeyHeld(1024) && GameEngine.isKeyHeld(8192))) {
                    super.velX = speedX * 707 / 1000;
                    super.velY = -speedY * 707 / 1000;
                }
                else if (GameEngine.isKeyHeld(512) || (GameEngine.isKeyHeld(2048) && GameEngine.isKeyHeld(8192))) {
                    super.velX = speedX * 707 / 1000;
                    super.velY = speedY * 707 / 1000;
                }
                else if (GameEngine.isKeyHeld(1024)) {
                    super.velY = -speedY;
                }
                else if (GameEngine.isKeyHeld(2048)) {
                    super.velY = speedY;
                }
                else if (GameEngine.isKeyHeld(4096)) {
                    super.velX = -speedX;
                }
                else if (GameEngine.isKeyHeld(8192)) {
                    super.velX = speedX;
                }
                // State 14 keeps only horizontal motion.
                if (super.state == 14) {
                    this.clearVelY();
                }
                // A moving kind 4 platform adds both of its velocity components. A kind 104
                // platform for which isSubKind11 holds adds only the vertical one.
                if (super.platform != null && super.platform.kind == 4 && super.platform.isMoving()) {
                    super.velX += super.platform.velX;
                    super.velY += super.platform.velY;
                }
                if (super.platform != null && super.platform.kind == 104 && super.platform.isSubKind11()) {
                    super.velY += super.platform.velY;
                }
                if (super.state != 14) {
                    this.resolveWallHits();
                }
                // With no net velocity, facing comes from the held keys rather than from a zero
                // vector.
                if (super.velX == 0 && super.velY == 0) {
                    this.faceInput();
                }
                else {
                    this.setFacing(Unit.angleBetween(super.velX, super.velY));
                }
                // Outside cutscenes, the animation follows the state. States 7 and 37 keep their
                // own, because their tick code sets it.
                if (!this.isInCutscene()) {
                    if (super.state == 14) {
                        this.startEnter();
                    }
                    else if (super.state != 7 && super.state != 37) {
                        if (super.state == 22) {
                            this.playAction(454, -1);
                        }
                        else if (super.state == 73) {
                            this.startRushAttack();
                        }
                        else {
                            this.startIdleAction();
                        }
                    }
                }
                // State 14 skips both wall resolution and moveAndCollide, so velocity set here is
                // not applied by this method in that state.
                if (super.state != 14) {
                    this.moveAndCollide();
                }
                if (this.isInCutscene()) {
                    this.moveByInput(496, -1);
                }
            }
            handled = true;
        }
        else {
            this.clearMotion();
            this.setState(fallbackState);
            handled = false;
        }
        return handled;
    }

    /**
     * Plays the shot animation for the weapon group, or 525 when firing from state 9. From state
     * 37 it switches to the sustained-fire animation instead. Groups A, D, F and no weapon share
     * 28.
     */
    private void startAttack(final int fromState) {
        if (fromState == 37) {
            this.startSustainedFire();
        }
        else {
            int anim = 28;
            if (this.isGroupB()) {
                anim = 33;
            }
            else if (this.isGroupC()) {
                anim = 288;
            }
            else if (this.isGroupE()) {
                anim = 363;
            }
            this.playAction(fromState == 9 ? 525 : anim, -1);
        }
    }

    /**
     * Entry point for the fire button; with canAct false nothing happens. With no stock and no
     * reserve, it enters strike state 45. With stock, group D enters burst 42 and group F enters
     * skill 46 unless their meter is full (sound 18 instead), group C without movement enters cast
     * 39, and every other case fires. With reserve but an empty clip nothing starts here; tick's
     * reload handles that.
     */
    private void tryAttack(final int fromState) {
        if (this.canAct) {
            if (this.getSlotTotal() <= 0 && !this.isSlotNone()) {
                this.clearMotion();
                this.setState(45);
            }
            else if (this.getSlotStock() > 0) {
                if (this.isGroupD()) {
                    if (!this.isBurstFull()) {
                        this.clearMotion();
                        this.setState(42);
                    }
                    else {
                        GameEngine.playSound(18);
                    }
                }
                else if (this.isGroupF()) {
                    if (!this.isStaminaFull()) {
                        this.clearMotion();
                        this.setState(46);
                    }
                    else {
                        GameEngine.playSound(18);
                    }
                }
                else if (this.isGroupC() && !GameEngine.isKeyHeld(16010)) {
                    this.clearMotion();
                    this.setState(39);
                }
                else {
                    // Fire states 38, 11 and 37 are not stored, so a chain of shots returns to the
                    // state before the first shot.
                    if (fromState != 38 && fromState != 11 && fromState != 37) {
                        super.prevState = fromState;
                    }
                    if (this.target == null) {
                        // With canAttack false, the method returns before motion is cleared and
                        // without updating lastDir.
                        if (!this.canAttack) {
                            return;
                        }
                        this.clearMotion();
                        // From state 9 the shot uses state 11. With movement held (and not groups
                        // A or E) it uses sustained fire 37; otherwise it uses a single shot, 38.
                        if (fromState == 9) {
                            super.state = 11;
                        }
                        else if (GameEngine.isKeyHeld(16010) && !this.isGroupA() && !this.isGroupE()) {
                            super.state = 37;
                        }
                        else {
                            super.state = 38;
                        }
                        // Every shot state raises altitude to 12800.
                        super.altitude = 12800;
                        // Without a target, the shot aims along the facing.
                        this.targetDir = Unit.dirToAngle(super.attrs[35]);
                        this.startAttack(fromState);
                    }
                    else {
                        if (!this.canAttack) {
                            return;
                        }
                        this.clearMotion();
                        super.altitude = 12800;
                        if (fromState == 9) {
                            super.state = 11;
                        }
                        else if (GameEngine.isKeyHeld(16010) && !this.isGroupA() && !this.isGroupE()) {
                            super.state = 37;
                        }
                        else {
                            super.state = 38;
                        }
                        // With a target, the player turns toward the aim cursor, or toward
                        // targetDir from the auto-aim search when auto-aim is on.
                        final int angle = this.targetDir;
                        this.setFacing(Unit.angleToDir(!GameEngine.isAutoAim()
                                ? GLLib.atan2(GameEngine.aimCursor.posX - super.posX, GameEngine.aimCursor.posY - super.posY) : angle));
                        this.startAttack(fromState);
                    }
                    // lastDir takes targetDir in both branches, which gives the fire state its
                    // default angle.
                    this.lastDir = this.targetDir;
                }
            }
        }
    }

    /**
     * Adds to stamina (attrs[16]) and clamps it to 0..maxStamina. Reaching full also sets
     * countdown attrs[17] to 48. tick lowers that countdown each tick and, once it is below zero,
     * changes stamina every tick, so a full meter rests about 49 ticks before tick touches it
     * again.
     */
    private void changeStamina(final int amount) {
        super.attrs[16] += amount;
        if (this.isStaminaFull()) {
            super.attrs[17] = 48;
            super.attrs[16] = maxStamina();
        }
        else if (super.attrs[16] < 0) {
            super.attrs[16] = 0;
        }
    }

    /**
     * Starts only when no cooldown is running, so a later hit never extends or shortens one in
     * progress.
     */
    private void startHitCooldown(final int ticks) {
        if (this.hitCooldown <= 0 && ticks > 0) {
            this.hitCooldown = ticks;
        }
    }

    /**
     * Mana is capped at 96000. State 34 passes -32000, after checkStateTransition has required at
     * least 32000.
     */
    private void addMana(final int amount) {
        super.attrs[12] += amount;
        if (super.attrs[12] >= 96000) {
            super.attrs[12] = 96000;
        }
    }

    /**
     * Starts the animation for one combo step. States 46 and 47 are fixed; state 48 picks one of
     * three at random, and the default covers any value outside 0-2.
     */
    private void useSkill(final int skillState) {
        switch (skillState) {
            case 46: {
                this.playAction(409, 1);
                break;
            }
            case 47: {
                this.playAction(414, 1);
                break;
            }
            case 48: {
                int anim;
                switch (GameEngine.randomRange(0, 2)) {
                    case 0: {
                        anim = 419;
                        break;
                    }
                    case 1: {
                        anim = 424;
                        break;
                    }
                    case 2: {
                        anim = 429;
                        break;
                    }
                    default: {
                        anim = 419;
                        break;
                    }
                }
                this.playAction(anim, 1);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Same as changeStamina, but for fury attrs[14] with countdown attrs[15]. The cap is also
     * maxStamina, so both meters share one maximum.
     */
    private void changeFury(final int amount) {
        super.attrs[14] += amount;
        if (this.isBurstFull()) {
            super.attrs[15] = 48;
            super.attrs[14] = maxStamina();
        }
        else if (super.attrs[14] < 0) {
            super.attrs[14] = 0;
        }
    }

    /**
     * Zero selects the default of 71680. tick case 14 calls it that way just before a fall.
     */
    public static void setFallLimit(final int fallLimit) {
        if (fallLimit == 0) {
            PlayerController.fallLimit = 71680;
        }
        else {
            PlayerController.fallLimit = fallLimit;
        }
    }

    /**
     * Fills in the jump path before its animation runs, using the animation's length as the step
     * count. Type 6 (state 26) facing up scans upward to the first type 12 tile. Type 7 (state 29)
     * facing down uses offsetY or scans down to type 1; sideways, both types add the offsets. Type
     * 8 (state 32) walks along the facing to a tile that matches the current level. All end points
     * are tile centres.
     */
    private void planPath(final int jumpType) {
        this.moveStep = 0;
        this.moveSteps = this.getAnimationLength();
        this.moveStartX = super.posX;
        this.moveStartY = super.posY;
        final int dir = super.attrs[35];
        // Pixel position divided by 28 gives the tile, and tileX * 28 + 14 is its centre; for
        // example, pixel 100 is tile 3, whose centre is 98.
        int tileX = GLLib.fixedToInt(super.posX) / 28;
        int tileY = GLLib.fixedToInt(super.posY) / 28;
        if (jumpType == 6) {
            if (dir == 0) {
                do {
                    tileY--;
                } while (GameEngine.tileType(tileX, tileY) != 12);
            }
            else if (dir == 2 || dir == 6) {
                tileX += this.offsetX;
                tileY += this.offsetY;
            }
            if (dir == 0) {
                this.moveEndX = super.posX;
            }
            else if (dir == 2 || dir == 6) {
                this.moveEndX = GLLib.intToFixed(tileX * 28 + 14);
            }
            this.moveEndY = GLLib.intToFixed(tileY * 28 + 14);
        }
        else if (jumpType == 7) {
            if (dir == 4) {
                if (this.offsetY != 0) {
                    tileY += this.offsetY;
                }
                else {
                    do {
                        tileY++;
                    } while (GameEngine.tileType(tileX, tileY) != 1);
                }
            }
            else if (dir == 2 || dir == 6) {
                tileX += this.offsetX;
                tileY += this.offsetY;
            }
            if (dir == 4) {
                this.moveEndX = super.posX;
            }
            else if (dir == 2 || dir == 6) {
                this.moveEndX = GLLib.intToFixed(tileX * 28 + 14);
            }
            this.moveEndY = GLLib.intToFixed(tileY * 28 + 14);
        }
        else if (jumpType == 8) {
            int tile;
            do {
                if (dir == 0) {
                    tileY--;
                }
                else if (dir == 4) {
                    tileY++;
                }
                else if (dir == 6) {
                    tileX--;
                }
                else if (dir == 2) {
                    tileX++;
                }
                tile = GameEngine.tileType(tileX, tileY);
            } while ((!this.isGrounded() || tile != 1 && tile != 13) && (!this.isAirborne() || tile != 12 && tile != 13));
            if (dir != 0 && dir != 4) {
                if (dir == 6 || dir == 2) {
                    this.moveEndX = GLLib.intToFixed(tileX * 28 + 14);
                    this.moveEndY = super.posY;
                }
            }
            else {
                this.moveEndX = super.posX;
                this.moveEndY = GLLib.intToFixed(tileY * 28 + 14);
            }
        }
        // The control point is halfway in x and 7168 (28 << 8, one tile) above the higher of the
        // two ends, so even a flat jump arcs upward.
        this.moveMidX = (this.moveStartX + this.moveEndX) / 2;
        this.moveTopY = (this.moveStartY < this.moveEndY ? this.moveStartY : this.moveEndY) - 7168;
    }

    public static void resetCamera() {
        GameEngine.cameraTarget = null;
        resetCameraBounds();
    }

    /** The tutorial's focus on a unit ends with that unit. */
    static void releaseFocus() {
        GameEngine.focusedUnit = null;
    }

    /** The unit holding the scroll lock lets it go: the camera bounds are the screen's again. */
    static void releaseScrollLock() {
        GameEngine.scrollLock = null;
        resetCameraBounds();
    }

    /**
     * Screen-sized bounds from GameEngine.screenSize entries 2 and 3. resolveWallHits compares
     * pixel positions against them.
     */
    public static void resetCameraBounds() {
        PlayerController.cameraBounds[0] = 0;
        PlayerController.cameraBounds[1] = 0;
        PlayerController.cameraBounds[2] = GameEngine.screenSize[2];
        PlayerController.cameraBounds[3] = GameEngine.screenSize[3];
    }

    /**
     * LevelData holds five values per slot: 0 is clip capacity, 1 is read by getSlotTotal2, 2 is
     * the reload length in ticks, 3 is the stock spent per shot, and 4 is the total that
     * assignSlot splits into clip and reserve.
     */
    private int getSlotCapacity() {
        return LevelData.levelData[this.slot * 5];
    }

    private int getSlotCost() {
        return LevelData.levelData[this.slot * 5 + 3];
    }

    /**
     * A fresh press of key mask 16416. Unlike isFireHeld, it ignores dialog and fireLocked and
     * leaves fireHoldTicks alone.
     */
    private static boolean isFirePressed() {
        return GameEngine.isKeyPressed(16416);
    }

    /**
     * Fire counts as held only while no dialog is open and fire is not locked. Each such tick adds
     * to the held count, and any other tick resets it.
     */
    private boolean isFireHeld() {
        boolean held;
        if (GameEngine.isKeyHeld(16416) && GameEngine.dialog == null && !GameEngine.fireLocked) {
            this.fireHoldTicks++;
            held = true;
        }
        else {
            this.fireHoldTicks = 0;
            held = false;
        }
        return held;
    }

    public static int getCameraX() {
        return PlayerController.cameraX;
    }

    public static int getCameraY() {
        return PlayerController.cameraY;
    }

    /**
     * Damage for burst and skill hits. It starts from the current weapon's rank, is raised by
     * percentBonusThree for speed class 3, then by speedBonus percent while boosted. For example,
     * rank 40 with another class and boost 100 gives 40 * 200 / 100 = 80.
     */
    static int computeCost() {
        final int rank = GameEngine.unitRank(GameEngine.weaponIdOf(GameEngine.player.slot));
        final int damage = GameEngine.player.percentBonusThree(rank);
        return isBoosted() ? damage * (PlayerController.speedBonus + 100) / 100 : damage;
    }

    /**
     * Shared cap for fury and stamina: the weapon's max value times 16, so 5 gives 80. It reads
     * GameEngine.player's slot, not this unit's.
     */
    private static int maxStamina() {
        return GameEngine.unitMaxValue(GameEngine.weaponIdOf(GameEngine.player.slot)) << 4;
    }

    static int maxStaminaLimit() {
        return maxStamina();
    }

    static boolean isBoosted() {
        return PlayerController.boostTicks > 0;
    }

    /**
     * Lowers each static timer by one. tick calls it once per player tick, and resetRound may call
     * it once more.
     */
    private static void tickTimers() {
        if (PlayerController.boostTicks > 0) {
            PlayerController.boostTicks--;
        }
        if (PlayerController.shieldTicks > 0) {
            PlayerController.shieldTicks--;
        }
        if (PlayerController.freezeTicks > 0) {
            PlayerController.freezeTicks--;
        }
    }

    private boolean isSpecialState() {
        return this.isPauseState() || this.isMenuState();
    }

    private boolean canAttackNow2() {
        return this.checkAction(-1) || this.checkAction(-1);
    }

    public static boolean isAutoMode() {
        return PlayerController.autoMode;
    }

    public static boolean isFastMode() {
        return PlayerController.fastMode;
    }

    private boolean hasNoSpeedClass() {
        return this.speedClass == -1;
    }

    private boolean hasNoJumpClass() {
        return this.jumpClass == -1;
    }

    /**
     * On death, uses the first revive item in stock of kinds 4, 5 and 6. It heals that item's
     * percentage of max health attrs[3], starts invulnerability, plays the revive popup and drops
     * altSprite. Only one item is used per call; for example, max 200 at 50% gives +100.
     */
    private void useHealthItems() {
        int total = 0;
        for (int kind = 4; kind <= 6; kind++) {
            total += GameEngine.stockCount(kind);
        }
        if (total != 0) {
            boolean used = true;
            if (GameEngine.stockCount(4) > 0) {
                GameEngine.consumeItem(4, -1);
                super.attrs[4] += super.attrs[3] * GameEngine.reviveHealPctA() / 100;
                this.startInvulnerability(GameEngine.reviveInvulnA());
            }
            else if (GameEngine.stockCount(5) > 0) {
                GameEngine.consumeItem(5, -1);
                super.attrs[4] += super.attrs[3] * GameEngine.reviveHealPctB() / 100;
                this.startInvulnerability(GameEngine.reviveInvulnB());
            }
            else if (GameEngine.stockCount(6) > 0) {
                GameEngine.consumeItem(6, -1);
                super.attrs[4] += super.attrs[3] * GameEngine.reviveHealPctC() / 100;
                this.startInvulnerability(GameEngine.reviveInvulnC());
            }
            else {
                used = false;
            }
            if (used) {
                GameEngine.playSound(19);
                if (PlayerController.popupTop == null) {
                    PlayerController.popupTop = new TileMapManager(GameEngine.effectSprites[5], 0, 0);
                }
                PlayerController.popupTop.setSequence(79, 1);
                super.altSprite = null;
            }
        }
    }

    /**
     * Plays the aim pose for the weapon group. State 9 faces up through setDirection, which leaves
     * attrs[36] unchanged. Groups D, F and no weapon keep their current animation.
     */
    private void startAim() {
        if (super.state == 9) {
            this.setDirection(0);
            this.playAction(524, -1);
        }
        else if (this.isGroupA()) {
            this.playAction(18, -1);
        }
        else if (this.isGroupB()) {
            this.playAction(23, -1);
        }
        else if (this.isGroupC()) {
            this.playAction(283, -1);
        }
        else if (this.isGroupE()) {
            this.playAction(358, -1);
        }
    }

    /**
     * Spawns a kind 28 effect at GameEngine.player's position as the companion for the group C
     * cast. It is drawn one layer above the player, and raised with flag 512 when the player is
     * airborne.
     */
    private void createWeaponEffect() {
        super.companion = GameEngine.spawn(GameEngine.player.posX, GameEngine.player.posY, 28, 0);
        final int anim = super.companion.adjustByTerrain(0, 0, super.attrs[35]);
        super.companion.setAnim(anim, -1);
        super.companion.drawLayer = super.drawLayer + 1;
        super.companion.addFlag(6144);
        if (this.isAirborne()) {
            super.companion.addFlag(512);
        }
        GameEngine.playSound(35);
    }

    /**
     * Makes the effect follow the player each tick. slot - 8 maps group C slots 8-11 to rows 0-3
     * of LevelData.deltas, and the upgrade level picks the column. The effect is placed where the
     * player is moving to, pos plus velocity.
     */
    private void updateWeaponEffect() {
        final int weaponIndex = this.slot - 8;
        final int level = GameEngine.upgradeLevel(weaponIndex + 8, 3);
        final int animId = LevelData.deltas[weaponIndex][level];
        final int anim = super.companion.adjustByTerrain(animId, 0, super.attrs[35]);
        super.companion.setAnim(anim, -1);
        super.companion.posX = super.posX + super.velX;
        super.companion.posY = super.posY + super.velY;
        if (this.isAirborne()) {
            super.companion.addFlag(512);
        }
        else {
            super.companion.removeFlag(512);
        }
        // While stock lasts, every third frame costs one shot's worth of stock.
        if (this.getSlotStock() > 0 && GLLib.frameCounter % 3 == 0) {
            this.addSlotStock(this.slot, -this.getSlotCost());
        }
    }

    /**
     * Group C needs its companion, so one is created first when absent.
     */
    private void startSustainedFire() {
        if (this.isGroupA()) {
            this.playAction(144, -1);
        }
        else if (this.isGroupB()) {
            this.playAction(154, -1);
        }
        else if (this.isGroupC()) {
            if (super.companion == null) {
                this.createWeaponEffect();
            }
            this.updateWeaponEffect();
            this.playAction(308, -1);
        }
    }

    /**
     * Throw state 92 leaves for stairs state 58 or idle 2 when the sprite ends. On each tick the
     * attack rect is non-empty, it spends one bonusA and adds one bonusB (not in god mode). It
     * then launches a thrown object at the target, or at 168 times the facing's cosine and sine
     * ahead of the player.
     */
    private void updateThrow() {
        if (super.sprite.isFinished()) {
            if (this.isOnStairs()) {
                this.setState(58);
            }
            else {
                this.setState(2);
            }
        }
        else {
            this.updateRect(2);
            if (!GameEngine.isEmptyRect(super.targetPos)) {
                if (!GameEngine.godMode) {
                    this.addBonusA(-1);
                    this.addBonusB(1);
                }
                GameEngine.playSound(33);
                if (this.target != null) {
                    this.setCameraTarget(7, this.target.posX, this.target.posY);
                }
                else {
                    final int angle = Unit.dirToAngle(super.attrs[35]);
                    final int dx = GLLib.cos(angle) * 168;
                    final int dy = GLLib.sin(angle) * 168;
                    this.setCameraTarget(7, dx + super.posX, dy + super.posY);
                }
            }
        }
    }

    /**
     * attrs[37] is the blink count set by setInvincibleTime and attrs[38] is the stun flash.
     * isBlinking and isStunFlash read odd values, so each count flashes every other tick.
     */
    private void tickBlinkTimers() {
        if (super.attrs[37] > 0) {
            super.attrs[37]--;
        }
        if (super.attrs[38] > 0) {
            super.attrs[38]--;
        }
    }

    private void startRushAttack() {
        if (this.isGroupA()) {
            this.playAction(338, -1);
        }
        else if (this.isGroupB()) {
            this.playAction(343, -1);
        }
        else if (this.isGroupC()) {
            this.playAction(343, -1);
        }
        else if (this.isGroupE()) {
            this.playAction(383, -1);
        }
    }

    /**
     * Moves as much reserve into the clip as fits. For example, capacity 12, stock 3 and reserve 5
     * need 9, which is capped to 5, leaving stock 8 and reserve 0.
     */
    private void reload() {
        int needed = this.getSlotCapacity() - this.getSlotStock();
        if (this.getSlotLimit() < needed) {
            needed = this.getSlotLimit();
        }
        this.addSlotLimit(this.slot, -needed);
        this.addSlotStock(this.slot, needed);
    }

    /**
     * Revives after death: state 51 when the death came from state 54, otherwise idle. With a
     * respawn point, the player moves there, takes its draw layer from that tile's class, and
     * scheduleRespawn(this, 30) is called.
     */
    void respawn() {
        this.removeFlag(16);
        if (super.state == 54) {
            this.setState(51);
        }
        else {
            this.setState(2);
        }
        if (GameEngine.respawnPoint != null) {
            super.posX = GameEngine.respawnPoint.x;
            super.posY = GameEngine.respawnPoint.y;
            if (GameEngine.tileClass(super.posX >> 8, super.posY >> 8) == 12) {
                this.addFlag(512);
                this.drawLayer = 70;
            }
            else {
                this.removeFlag(512);
                this.drawLayer = 20;
            }
            GameEngine.scheduleRespawn(this, 30);
        }
    }

    /**
     * Handles death states 54 and 74. The player holds still until the death animation ends, then
     * tries a revive item; health above zero respawns, otherwise the game ends.
     */
    private void updateDeath() {
        this.clearMotion();
        if (super.sprite.isFinished()) {
            this.useHealthItems();
            if (super.attrs[4] > 0) {
                this.respawn();
            }
            else {
                GameEngine.showGameOver();
            }
        }
    }

    /**
     * Landing blow for jump states 29 and 32. Every living movable unit whose bounds2 overlaps the
     * player's hitBox, as last computed, takes 30 with hit type 18 through the call for its kind.
     */
    private void damageNearbyActors() {
        for (int index = 0; index < GameEngine.unitCount; index++) {
            final Unit unit = GameEngine.units[index];
            if (Unit.isMovableKind(unit.kind) && !Unit.isDead(unit)) {
                unit.updateRect(0);
                if (!GameEngine.isEmptyRect(unit.bounds2) && GameEngine.rectsOverlap(unit.bounds2, super.hitBox)) {
                    GameEngine.playSound(49);
                    if (unit.kind == 1) {
                        unit.placeAt(30, 18, -1, -1);
                    }
                    else if (unit.kind == 22) {
                        unit.queueMove(30, 18, -1);
                    }
                    else if (unit.kind == 41) {
                        unit.queueAttack(30, 18, -1);
                    }
                }
            }
        }
    }

    /**
     * States 118-120; together with 121 they make up isSpecialState and control the screen-mode
     * switch in setState.
     */
    private boolean isPauseState() {
        return super.state == 120 || super.state == 118 || super.state == 119;
    }

    private boolean isMenuState() {
        return super.state == 121;
    }

    /**
     * True only when the player exists, is in idle 2, aim 6, stairs 58 or cutscene idle 51, and
     * inMenuScreen is set.
     */
    public static boolean isPlayingScreen() {
        return GameEngine.player != null && (GameEngine.player.state == 2 || GameEngine.player.state == 6
                || GameEngine.player.state == 58 || GameEngine.player.state == 51) && GameEngine.inMenuScreen;
    }

    /**
     * Steps to the first slot of the next element. The element is the current element plus 1,
     * wrapping from 6 to 0, and the slot is element * 4; for example, element 2 gives 3 and slot
     * 12. assignSlot then rebuilds that slot's triple full, its previous total is added back to
     * the reserve, and the player returns to idle.
     */
    public static void cycleEquip() {
        final int current = GameEngine.player.slot;
        int element;
        if (current == -1) {
            element = 0;
        }
        else {
            element = GameEngine.unitElement(GameEngine.unitIdOfSlot(current)) + 1;
            if (element >= 6) {
                element = 0;
            }
        }
        final int newSlot = (element << 2) + 0;
        GameEngine.player.selectSlot(newSlot);
        int index = GameEngine.player.lookupSlot(GameEngine.player.slot);
        int total;
        if (index == -1) {
            index = GameEngine.player.findFreeSlot();
            total = 0;
        }
        else {
            total = GameEngine.player.getSlotTotal();
        }
        GameEngine.player.assignSlot(GameEngine.player.slot, index);
        if (total > 0) {
            GameEngine.player.addSlotLimit(GameEngine.player.slot, total);
        }
        GameEngine.player.returnToIdle(true);
    }

    /**
     * Faces the held key. Left and right take priority over the diagonals, which take priority
     * over up and down, so 4096 held with 1024 faces 6.
     */
    private void faceInput() {
        if (GameEngine.isKeyHeld(4096)) {
            this.setFacing(6);
        }
        else if (GameEngine.isKeyHeld(8192)) {
            this.setFacing(2);
        }
        else if (GameEngine.isKeyHeld(2)) {
            this.setFacing(7);
        }
        else if (GameEngine.isKeyHeld(128)) {
            this.setFacing(5);
        }
        else if (GameEngine.isKeyHeld(512)) {
            this.setFacing(3);
        }
        else if (GameEngine.isKeyHeld(8)) {
            this.setFacing(1);
        }
        else if (GameEngine.isKeyHeld(1024)) {
            this.setFacing(0);
        }
        else if (GameEngine.isKeyHeld(2048)) {
            this.setFacing(4);
        }
    }

    /**
     * Speed per axis by state: 2560 in states 7, 37 and 73; 1268 in cutscenes; 1280 in states
     * 14-16; 512 when carrying or in state 57; otherwise 3840. Each value passes through
     * applyTerrainSpeed.
     */
    private int horizontalSpeed() {
        int n;
        if (super.state == 7 || super.state == 37 || super.state == 73) {
            n = this.applyTerrainSpeed(2560);
        }
        else if (this.isInCutscene()) {
            n = this.applyTerrainSpeed(1268);
        }
        else if (this.isCasterState()) {
            n = this.applyTerrainSpeed(1280);
        }
        else if (this.isCarrying()) {
            n = this.applyTerrainSpeed(512);
        }
        else if (super.state == 57) {
            n = this.applyTerrainSpeed(512);
        }
        else {
            n = this.applyTerrainSpeed(3840);
        }
        return n;
    }

    /**
     * Same table without the 14-16 case, so those states get 3840 here; state 14 drops vertical
     * speed anyway.
     */
    private int verticalSpeed() {
        int n;
        if (super.state == 7 || super.state == 37 || super.state == 73) {
            n = this.applyTerrainSpeed(2560);
        }
        else if (this.isInCutscene()) {
            n = this.applyTerrainSpeed(1268);
        }
        else if (this.isCarrying()) {
            n = this.applyTerrainSpeed(512);
        }
        else if (super.state == 57) {
            n = this.applyTerrainSpeed(512);
        }
        else {
            n = this.applyTerrainSpeed(3840);
        }
        return n;
    }

    private void startGrab() {
        if (this.isGroupA()) {
            this.playAction(139, -1);
        }
        else if (this.isGroupB()) {
            this.playAction(149, -1);
        }
        else if (this.isGroupC()) {
            this.playAction(303, -1);
        }
        else if (this.isGroupE()) {
            this.playAction(368, -1);
        }
    }

    private void startIdleAction() {
        if (this.isSlotNone()) {
            this.playAction(58, -1);
        }
        else if (this.isGroupA()) {
            this.playAction(63, -1);
        }
        else if (this.isGroupB()) {
            this.playAction(68, -1);
        }
        else if (this.isGroupC()) {
            this.playAction(313, -1);
        }
        else if (this.isGroupD()) {
            this.playAction(323, -1);
        }
        else if (this.isGroupE()) {
            this.playAction(373, -1);
        }
        else if (this.isGroupF()) {
            this.playAction(399, -1);
        }
    }

    /**
     * Sets bit 1 << dir for each of the four straight directions when the player's own tile and
     * the next two in that direction all have bit 0x80. If the player's own tile lacks the bit, no
     * bit is set at all.
     */
    private void scanTerrain() {
        this.blockedMask = 0;
        final int tileX = (super.posX >> 8) / 28;
        final int tileY = (super.posY >> 8) / 28;
        int dy = 0;
        int dx = 0;
        for (int dir = 0; dir <= 6; dir += 2) {
            if (dir == 0) {
                dy = -1;
                dx = 0;
            }
            else if (dir == 2) {
                dy = 0;
                dx = 1;
            }
            else if (dir == 4) {
                dy = 1;
                dx = 0;
            }
            else if (dir == 6) {
                dy = 0;
                dx = -1;
            }
            int step;
            // Stops at the first tile without 0x80, so reaching 3 means all three tiles had it.
            for (step = 0; step < 3 && (GameEngine.tileValue(dx * step + tileX, dy * step + tileY) & 0x80) != 0x0; step++) {}
            if (step == 3) {
                this.blockedMask |= 1 << dir;
            }
        }
    }

    /**
     * Plays enter animation 548, mirrored when facing 6, the negative x direction.
     */
    private void startEnter() {
        this.setAnim(548, -1);
        this.setFlipped(super.attrs[35] == 6);
    }

    private int attackStyle() {
        return this.isGroupE() ? 3 : 0;
    }

    /**
     * Hits units overlapping attack rect targetPos. Targets must be movable kinds, ready kind 12
     * or kind 39, alive, not flagged 64, and pass canAffect unless level rule 1 applies. Group D
     * deals computeCost, hit type 19, no stun. Group F deals computeCost, type 20, always stuns,
     * and gives movable kinds and itself a 3-tick cooldown. Others deal 30, type 17, with a 5%
     * stun chance.
     */
    private void strikeTargets() {
        for (int index = 0; index < GameEngine.unitCount; index++) {
            final Unit unit = GameEngine.units[index];
            if ((Unit.isMovableKind(unit.kind) || unit.kind == 12 && unit.isReadyToAct() || unit.kind == 39) && !Unit.isDead(unit)
                    && (GameEngine.getRule(GameEngine.levelIndex) == 1 || Unit.canAffect(unit, this, true))) {
                unit.updateRect(0);
                if (!GameEngine.isEmptyRect(unit.bounds2) && GameEngine.rectsOverlap(unit.bounds2, super.targetPos) && !unit.hasFlag(64)) {
                    boolean stun = GameEngine.randomRange(0, 100) < 5;
                    int damage;
                    int hitArg;
                    int hitType;
                    if (this.isGroupD()) {
                        damage = computeCost();
                        hitArg = 3;
                        hitType = 19;
                        stun = false;
                    }
                    else if (this.isGroupF()) {
                        damage = computeCost();
                        if (Unit.isMovableKind(unit.kind)) {
                            this.startCooldown(3);
                            unit.startCooldown(3);
                        }
                        hitArg = 3;
                        hitType = 20;
                        stun = true;
                    }
                    else {
                        hitArg = -1;
                        hitType = 17;
                        damage = 30;
                    }
                    if (unit.kind == 1) {
                        unit.moveToEntity(this);
                        unit.placeAt(damage, hitType, -1, hitArg);
                        // Only kind 1 uses the stun roll. A stunned living unit that has none of
                        // roles 3, 4 or 5 and is neither blocked nor invulnerable starts chasing
                        // the player.
                        if (stun && !Unit.isDead(unit) && !unit.hasRole4() && !unit.isBlocked() && !unit.hasRole5()
                                && !unit.hasRole3() && !unit.isInvulnerable()) {
                            unit.chaseTarget(this);
                        }
                    }
                    else if (unit.kind == 12) {
                        unit.takeDamage(damage, -1);
                    }
                    else if (unit.kind == 22) {
                        unit.queueMove(damage, hitType, -1);
                    }
                    else if (unit.kind == 41) {
                        unit.queueAttack(damage, hitType, -1);
                    }
                    else if (unit.kind == 39) {
                        unit.takeDamage(0, 0, damage, 17, -1);
                    }
                    // Only the plain strike plays sound 51.
                    if (hitType == 17) {
                        GameEngine.playSound(51);
                    }
                }
            }
        }
    }

    /**
     * Short step of 512 per axis along the facing. Diagonals get both axes, so they cover more
     * distance. Skipped while holding.
     */
    private void lunge() {
        if (!this.holding) {
            this.clearMotion();
            switch (super.attrs[35]) {
                case 0: {
                    super.velY = -512;
                    break;
                }
                case 1: {
                    super.velX = 512;
                    super.velY = -512;
                    break;
                }
                case 2: {
                    super.velX = 512;
                    break;
                }
                case 3: {
                    super.velX = 512;
                    super.velY = 512;
                    break;
                }
                case 4: {
                    super.velY = 512;
                    break;
                }
                case 5: {
                    super.velX = -512;
                    super.velY = 512;
                    break;
                }
                case 6: {
                    super.velX = -512;
                    break;
                }
                case 7: {
                    super.velX = -512;
                    super.velY = -512;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True when fire was pressed on the finishing tick or up to three ticks before. advanceCombo
     * sets the count to 0 on a press and adds one every other tick, so with 3 set on entry, a
     * combo with no press ends at 4 or more.
     */
    private boolean comboAllowed() {
        return this.comboCount <= 3;
    }

    private void advanceCombo() {
        this.comboCount++;
        if (isFirePressed()) {
            this.comboCount = 0;
        }
    }

    /**
     * Moves the drawn position along a quadratic Bezier from the start, past the control point, to
     * the end, in moveSteps + 1 steps with t = moveStep * bezierScale / moveSteps, then updates
     * the camera focus. Only screenX and screenY change here. After the last step, each jump state
     * ends: 26 lands on the upper level, 29 lands on the lower level with a landing blow, and 32
     * lands with a blow on the same level.
     */
    private void updateJumpArc() {
        if (this.moveStep <= this.moveSteps) {
            GLLib.bezier(GameEngine.toScreenX(this.moveStartX), GameEngine.toScreenY(this.moveStartY),
                    GameEngine.toScreenX(this.moveMidX), GameEngine.toScreenY(this.moveTopY),
                    GameEngine.toScreenX(this.moveEndX), GameEngine.toScreenY(this.moveEndY),
                    this.moveStep * GLLib.bezierScale / this.moveSteps);
            super.screenX = GLLib.bezierX;
            super.screenY = GLLib.bezierY;
            this.updateCameraFocus();
            this.moveStep++;
        }
        else if (super.state == 26) {
            this.addFlag(512);
            this.drawLayer = 70;
            this.setState(27);
        }
        else if (super.state == 29) {
            this.removeFlag(512);
            this.drawLayer = 20;
            this.setState(30);
            this.damageNearbyActors();
        }
        else if (super.state == 32) {
            this.setState(33);
            this.damageNearbyActors();
        }
    }

    /**
     * Facing values of 8 or more are reduced by 8 before the sector test.
     */
    final boolean inRange(final Unit unit) {
        final int angle = GLLib.atan2(unit.posX - super.posX, unit.posY - super.posY);
        final int direction = super.attrs[35];
        return Unit.isAngleInSector(direction >= 8 ? direction - 8 : direction, angle);
    }

    public final void faceTarget(final Unit unit) {
        if (unit != null) {
            final int posX = unit.posX;
            final int posY = unit.posY;
            this.setFacing(Unit.angleBetween(posX - super.posX, posY - super.posY));
        }
    }

    /**
     * Turning fast mode on or off refills rage to 720.
     */
    public final void setFastMode(final boolean value) {
        PlayerController.fastMode = value;
        super.attrs[13] = 720;
    }

    /**
     * Drops the carried unit and returns to idle: state 51 when b is set and the saved state was
     * 51, stairs state 58 when on stairs, otherwise 2.
     */
    public final void returnToIdle(final boolean b) {
        this.carried = null;
        this.clearMotion();
        this.updateNeighborTiles();
        if (b && super.prevState == 51) {
            this.setState(51);
        }
        else if (this.isOnStairs()) {
            this.setState(58);
        }
        else {
            this.setState(2);
        }
    }

    final void setControllable(final boolean b) {
        this.inputEnabled = b;
    }

    public final void setHolding(final boolean b) {
        this.holding = b;
    }

    final void setStunned(final boolean stunned) {
        this.stunned = stunned;
    }

    /**
     * Linking blocks attacks until the actor is unlinked. State 35 plays the actor's anim 9 once,
     * then forgets the actor.
     */
    final void setLinked(final Unit linkedActor, final boolean b) {
        if (b) {
            this.canAct = false;
            this.linkedActor = linkedActor;
        }
        else {
            this.canAct = true;
            this.linkedActor = null;
        }
    }

    public final void setSlotStock(final int slotId, final int value) {
        final int index = this.findSlot(slotId);
        this.slotTable[index * 3 + 1] = value;
    }

    public final void setSlotLimit(final int slotId, final int value) {
        final int index = this.findSlot(slotId);
        this.slotTable[index * 3 + 2] = value;
    }

    public final void addSlotLimit(final int slotId, final int amount) {
        final int index = this.findSlot(slotId);
        this.slotTable[index * 3 + 2] += amount;
    }

    /**
     * Plays animId in the variant adjustByTerrain picks for its zone and the current facing. Set
     * the facing first, because the facing at call time is the one used.
     */
    public final void playAction(final int animId, final int loop) {
        this.setAnim(this.adjustByTerrain(animId, zoneOf(animId), super.attrs[35]), loop);
    }

    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Rebuilds a full triple at index. It selects slotId so capacity reads that slot's LevelData
     * row, writes the id, a full clip and a reserve of col4 minus capacity, then reselects the
     * previous slot; selectSlot's side effects run twice. For example, capacity 12 with col4 60
     * gives stock 12 and reserve 48.
     */
    public final void assignSlot(final int slotId, final int index) {
        final int previous = this.slot;
        this.selectSlot(slotId);
        final int base = index * 3;
        this.slotTable[base] = slotId;
        this.slotTable[base + 1] = this.getSlotCapacity();
        this.slotTable[base + 2] = LevelData.levelData[this.slot * 5 + 4] - this.getSlotCapacity();
        this.selectSlot(previous);
    }

    /**
     * Applies a hit unless a cooldown is running, damage is not positive, or the player is not
     * interactive (hit type 24 hits anyway). Damage is reduced by the speed class and subtracted
     * unless god mode, invulnerability or demo applies. The player then either dies, in a death
     * state chosen by context, or may react with a stagger, knockback or fall, followed by a short
     * hit cooldown.
     */
    final void applyHit(final Unit source, int damage, final int hitType) {
        if (this.hitCooldown <= 0 && damage > 0 && (this.isInteractive() || hitType == 24)) {
            GameEngine.lockInput();
            if (!this.hasNoSpeedClass()) {
                // For example, penalty 20 turns 50 damage into 40. A penalty of 100 leaves 0, and
                // then no cooldown starts below.
                damage = (100 - GameEngine.speedPenalty(GameEngine.speedClassOf(this.speedClass))) * damage / 100;
            }
            // Restarts the 32-tick wait before an idle reload.
            PlayerController.hitFrames = 0;
            if (!GameEngine.godMode && this.invulnTicks <= 0 && !GameEngine.isDemoMode()) {
                // While attrs[7] is positive, the whole hit goes there and health is untouched for
                // that hit.
                if (super.attrs[7] > 0) {
                    super.attrs[7] -= damage;
                }
                else {
                    super.attrs[4] -= damage;
                }
            }
            this.isDying = false;
            this.hitStreak = 0;
            if (hitType == 8) {
                GameEngine.playSound(21);
            }
            else if (hitType != 23 && hitType != 4) {
                GameEngine.playSound(20);
            }
            else {
                GameEngine.playSound(16);
            }
            // Hit types 21 and 3 start a 16-tick blink.
            if (hitType == 21 || hitType == 3) {
                this.setInvincibleTime(16);
            }
            // Death state: 54 in cutscenes, 130 when hit in states 128 or 129, otherwise 74.
            if (super.attrs[4] <= 0) {
                super.attrs[4] = 0;
                if (this.isInCutscene()) {
                    this.setState(54);
                }
                else if (super.state != 128 && super.state != 129) {
                    this.setState(74);
                }
                else {
                    this.setState(130);
                }
                GameEngine.onPlayerDied();
            }
            else {
                // A source of kind 2 with attrs[0] 16 deals damage without causing any reaction.
                final boolean knockable = !(source.kind == 2 && source.attrs[0] == 16);
                if (this.canInterrupt(hitType) && knockable) {
                    switch (hitType) {
                        case 0:
                        case 8:
                        case 9:
                        case 10: {
                            // Types 0, 8, 9 and 10 stagger the player in place in state 63.
                            if (this.hitCooldown == 0) {
                                this.setState(63);
                            }
                            break;
                        }
                        case 1:
                        case 4:
                        case 23: {
                            int dirX;
                            int dirY;
                            // Type 4 pushes against the player's current motion, on the axis the
                            // source runs along. Standing still horizontally, the push goes away
                            // from the source; standing still vertically, it is -1. For example,
                            // velX -300 gives dirX 1.
                            if (hitType == 4) {
                                if (source.isVertical()) {
                                    dirX = super.velX < 0 ? 1 : super.velX <= 0 && source.posX < super.posX ? 1 : -1;
                                    dirY = 0;
                                }
                                else {
                                    dirY = super.velY < 0 ? 1 : -1;
                                    dirX = 0;
                                }
                            }
                            else if (hitType == 23) {
                                // Type 23 from a flying kind 6 source causes no reaction at all.
                                if (source.kind == 6 && source.isFlying()) {
                                    break;
                                }
                                // For type 23, an owner lined up with the source in x picks the
                                // horizontal push, otherwise the vertical one, with the same sign
                                // rules as type 4.
                                if (source.getOwner().posX == source.posX) {
                                    dirX = super.velX < 0 ? 1 : super.velX <= 0 && source.posX < super.posX ? 1 : -1;
                                    dirY = 0;
                                }
                                else {
                                    dirY = super.velY < 0 ? 1 : -1;
                                    dirX = 0;
                                }
                            }
                            else {
                                // Type 1 pushes straight away from the source.
                                dirX = super.posX - source.posX;
                                dirY = super.posY - source.posY;
                            }
                            final int angle = GLLib.atan2(dirX, dirY);
                            // 4608 is the push speed along the angle. The facing turns the
                            // opposite way (+4 of 8) so the player looks toward where the push
                            // came from, then state 64 starts.
                            super.velX = GLLib.fixedToInt(GLLib.cos(angle) * 4608);
                            super.velY = GLLib.fixedToInt(GLLib.sin(angle) * 4608);
                            this.setFacing((Unit.angleBetween(super.velX, super.velY) + 4) % 8);
                            this.setState(64);
                            break;
                        }
                        case 2:
                        case 16: {
                            this.setState(19);
                            break;
                        }
                        case 24: {
                            int dirX;
                            int dirY;
                            // Type 24 pushes diagonally according to the source's direction
                            // attrs[1] (1, 3, 5 or 7); any other value gives atan2 of zero. The
                            // speed is 6144 and the state is 65.
                            switch (source.attrs[1]) {
                                case 1: {
                                    dirX = -1;
                                    dirY = 1;
                                    break;
                                }
                                case 3: {
                                    dirX = 1;
                                    dirY = 1;
                                    break;
                                }
                                case 5: {
                                    dirX = 1;
                                    dirY = -1;
                                    break;
                                }
                                case 7: {
                                    dirX = -1;
                                    dirY = -1;
                                    break;
                                }
                                default: {
                                    dirX = 0;
                                    dirY = 0;
                                    break;
                                }
                            }
                            final int angle = GLLib.atan2(dirY, dirX);
                            super.velX = GLLib.fixedToInt(GLLib.cos(angle) * 6144);
                            super.velY = GLLib.fixedToInt(GLLib.sin(angle) * 6144);
                            this.setFacing((Unit.angleBetween(super.velX, super.velY) + 4) % 8);
                            this.setState(65);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Types 1, 4, 23 and 2 give GameEngine.player an 11-tick cooldown; other types
                // give 2 ticks.
                if (damage > 0) {
                    if (hitType != 1 && hitType != 4 && hitType != 23 && hitType != 2) {
                        this.startHitCooldown(2);
                    }
                    else {
                        GameEngine.player.startHitCooldown(11);
                    }
                }
            }
        }
    }

    /**
     * Pending regen attrs[27] is paid out at attrs[28] per tick, which is pending / 48 and at
     * least 1. For example, 100 gives 2 per tick over 50 ticks.
     */
    public final void addRegen(final int amount) {
        super.attrs[27] += amount;
        super.attrs[28] = super.attrs[27] / 48;
        if (super.attrs[28] == 0) {
            super.attrs[28] = 1;
        }
    }

    /**
     * Keeps rage attrs[13] within 0..720.
     */
    public final void addRage(final int amount) {
        super.attrs[13] += amount;
        if (super.attrs[13] < 0) {
            super.attrs[13] = 0;
        }
        else if (super.attrs[13] > 720) {
            super.attrs[13] = 720;
        }
    }

    /**
     * Returns only the extra amount, 0 unless the class is 1. percentBonusTwo and
     * percentBonusThree instead return the whole scaled value: 20% on 50 gives 10 here and 60
     * there. All three test GameEngine.player's class.
     */
    public final int percentBonusOne(final int value) {
        return GameEngine.player.speedClass == 1 ? GameEngine.bonusPctOne() * value / 100 : 0;
    }

    public final int percentBonusTwo(final int value) {
        return GameEngine.player.speedClass == 2 ? (GameEngine.bonusPctTwo() + 100) * value / 100 : value;
    }

    public final int percentBonusThree(final int value) {
        return GameEngine.player.speedClass == 3 ? (GameEngine.bonusPctThree() + 100) * value / 100 : value;
    }

    /**
     * Also stored in GameEngine.savedSpeedClass, which newGame reads back.
     */
    public final void setSpeedClass(final int speedClass) {
        this.speedClass = speedClass;
        GameEngine.savedSpeedClass = speedClass;
    }

    public final void setJumpClass(final int jumpClass) {
        this.jumpClass = jumpClass;
        GameEngine.savedJumpClass = jumpClass;
    }

    /**
     * Besides setting the slot, sets the engine's unit id. Outside demo mode, a changed
     * non-negative element is stored as a byte and markDirty(9) is called.
     */
    public final void selectSlot(final int slot) {
        this.slot = slot;
        GameEngine.setUnitId(GameEngine.unitIdOfSlot(slot));
        final int unitElement = GameEngine.unitElement(GameEngine.unitIdOfSlot(slot));
        if (GameEngine.cachedUnitElement != unitElement && unitElement >= 0 && !GameEngine.isDemoMode()) {
            GameEngine.cachedUnitElement = (byte) unitElement;
            GameEngine.markDirty(9);
        }
    }

    /**
     * Mode 0 turns on auto mode; modes 1 and 2 add the level of entries 25 and 26 to bonusA. The
     * mode is cached, and markDirty(9) is called when it changes, the same as for the element.
     */
    public final void setMode(final int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 0: {
                PlayerController.autoMode = true;
                break;
            }
            case 1: {
                this.addBonusA(GameEngine.getLevelOf(25));
                break;
            }
            case 2: {
                this.addBonusA(GameEngine.getLevelOf(26));
                break;
            }
            default: {
                break;
            }
        }
        if (GameEngine.cachedItemMode != mode && !GameEngine.isDemoMode()) {
            GameEngine.cachedItemMode = (byte) mode;
            GameEngine.markDirty(9);
        }
    }

    public final void addBonusA(final int amount) {
        super.attrs[24] += amount;
    }

    public final void addBonusB(final int amount) {
        super.attrs[25] += amount;
    }

    public final int lookupSlot(final int slotId) {
        int index;
        for (index = 0; index < 24; index++) {
            if (slotId == this.slotTable[index * 3]) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    /**
     * attrs[7] is the pool that applyHit drains before health.
     */
    final void setSecondaryStock(final int value) {
        this.setAttr(7, value);
    }

    /**
     * Throws sprite 46 (its anim 7 flies the 8-step curve in Unit.updateState) from the start of
     * the attack box (targetPos) to the target point: over the midpoint, with the peak 23000
     * above the higher of the two ends.
     */
    final Unit setCameraTarget(final int anim, final int targetX, final int targetY) {
        final Unit child = GameEngine.spawn(super.posX, super.posY, 46, anim);
        child.addFlag(2052);
        child.cooldown3 = super.cooldown3 + 1;
        final int startX = super.targetPos[0];
        final int startY = super.targetPos[1];
        child.attrs[2] = 0;
        child.attrs[4] = startX;
        child.attrs[5] = startY;
        child.attrs[6] = startX + targetX >> 1;
        // For example, start y 40000 and target y 30000 put the control point at 7000.
        child.attrs[7] = (startY <= targetY ? startY : targetY) - 23000;
        child.attrs[8] = targetX;
        child.attrs[9] = targetY;
        return child;
    }

    /** The effect attached while the player was held (states 130 and 131) ends with them. */
    private void finishDeath() {
        super.altSprite = null;
    }

    public final boolean checkAction(final int state) {
        return this.isKindOf(state, zoneOf(state));
    }

    /**
     * Also copies the direction into attrs[36]. tick resets attrs[36] to -1 each active tick, so
     * getLastFacing returns -1 unless setFacing has run since. setDirection changes only
     * attrs[35].
     */
    public final void setFacing(final int direction) {
        super.attrs[35] = direction;
        super.attrs[36] = direction;
    }

    public final void setDirection(final int direction) {
        super.attrs[35] = direction;
    }

    /**
     * Like startHitCooldown, starts only when none is running.
     */
    final void startInvulnerability(final int ticks) {
        if (this.invulnTicks <= 0 && ticks > 0) {
            this.invulnTicks = ticks;
        }
    }

    public final void setMana(final int value) {
        super.attrs[12] = value;
        if (super.attrs[12] >= 96000) {
            super.attrs[12] = 96000;
        }
    }

    /**
     * Blink count stored in attrs[37]. tickBlinkTimers lowers it, and isBlinking is true on odd
     * values.
     */
    public final void setInvincibleTime(final int ticks) {
        super.attrs[37] = ticks;
    }

    /**
     * Whether a hit of type n interrupts the current state. Knockback types 1, 4, 23 and 24 always
     * interrupt states 3, 5, 72, 73 and 38. Otherwise, types 21 and 3 never interrupt, and other
     * types interrupt only outside the long list of busy states. For example: state 3 with type 1
     * is true, state 3 with type 0 is false, state 2 with type 0 is true.
     */
    final boolean canInterrupt(final int n) {
        return (super.state != 3 && super.state != 5 && super.state != 72 && super.state != 73 && super.state != 38)
                || (n != 4 && n != 1 && n != 23 && n != 24)
                ? n != 21 && n != 3
                ? super.state != 62 && super.state != 69 && super.state != 70 && super.state != 72 && super.state != 73
                && super.state != 3 && super.state != 5 && super.state != 34 && super.state != 35 && super.state != 36
                && super.state != 38 && super.state != 48 && !this.isCasting() && super.state != 42 && super.state != 44
                && super.state != 45 && super.state != 49 && super.state != 58 && super.state != 50 && super.state != 71
                && super.state != 79 && super.state != 80 && super.state != 59 && super.state != 123 && super.state != 124
                && super.state != 125 && super.state != 93 && super.state != 115 && super.state != 96 && super.state != 97
                && super.state != 51 && super.state != 52 && super.state != 14 && super.state != 15 && super.state != 16
                && super.state != 126 && super.state != 116 && super.state != 127 && super.state != 63 && super.state != 128
                && super.state != 129 && super.state != 130 && super.state != 131 && super.state != 75 && super.state != 53
                : false
                : true;
    }

    public final boolean isGroupF() {
        return this.slot == 20 || this.slot == 21 || this.slot == 22 || this.slot == 23;
    }

    /**
     * Returns the first triple whose id is -1, or -1 when all 24 are in use.
     */
    public final int findFreeSlot() {
        int index;
        for (index = 0; index < 24; index++) {
            if (this.slotTable[index * 3] == -1) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    public final int getSlotTotal2() {
        return LevelData.levelData[this.slot * 5 + 1];
    }

    public final int getSlotLimitBase() {
        return LevelData.levelData[this.slot * 5 + 2];
    }

    /**
     * Stock of the selected slot's triple. getSlotLimit reads its reserve, and getSlotTotal adds
     * the two.
     */
    public final int getSlotStock() {
        final int index = this.findSlot(this.slot);
        return this.slotTable[index * 3 + 1];
    }

    public final int getSlotLimit() {
        final int index = this.findSlot(this.slot);
        return this.slotTable[index * 3 + 2];
    }

    public final int getSlotTotal() {
        return this.getSlotStock() + this.getSlotLimit();
    }

    /**
     * States 121, 122 and 126 block input.
     */
    public final boolean isInputAllowed() {
        return super.state != 126 && super.state != 121 && super.state != 122;
    }

    public final void reset() {
        this.returnToIdle(true);
    }

    final int getFacing() {
        return super.attrs[35];
    }

    final int getLastFacing() {
        return super.attrs[36];
    }

    /**
     * During jump states 26, 29 and 32 the facing attribute is used; otherwise getDirection is.
     */
    final int getAttackFacing() {
        return super.state != 26 && super.state != 29 && super.state != 32 ? this.getDirection() : super.attrs[35];
    }

    public final int getMana() {
        return super.attrs[12];
    }

    /**
     * Called when key mask 1 is pressed in idle or aim. In mode 0 with auto mode on and at least
     * 32000 mana, it casts state 34. In modes 1 and 2 with bonusA left, it enters state 36 or
     * state 92 respectively; both of those spend bonusA.
     */
    public final void checkStateTransition() {
        switch (this.mode) {
            case 0: {
                if (PlayerController.autoMode && super.attrs[12] >= 32000) {
                    this.setState(34);
                }
                break;
            }
            case 1:
            case 2: {
                if (super.attrs[24] > 0) {
                    if (this.isModeOne()) {
                        this.setState(36);
                        break;
                    }
                    this.setState(92);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final int getRage() {
        return super.attrs[13];
    }

    /**
     * Turns stocked items of kinds 7-9 into queued item types (7 becomes 0, 8 becomes 3, 9 becomes
     * 1) and takes one entry. It then uses up one item of the matching kind and spawns that item
     * type on a random one of the eight tiles around the player, on the player's layer.
     */
    public final void useItemsByKind() {
        if (GameEngine.canUseItems()) {
            int total = 0;
            for (int kind = 7; kind <= 9; kind++) {
                total += GameEngine.stockCount(kind);
            }
            if (total != 0) {
                GameEngine.consumeAll(total);
                for (int kind = 7; kind <= 9; kind++) {
                    final int count = GameEngine.stockCount(kind);
                    int itemType;
                    switch (kind) {
                        case 7: {
                            itemType = 0;
                            break;
                        }
                        case 8: {
                            itemType = 3;
                            break;
                        }
                        case 9: {
                            itemType = 1;
                            break;
                        }
                        default: {
                            itemType = 0;
                            break;
                        }
                    }
                    for (int k = 0; k < count; k++) {
                        GameEngine.enqueue(new Integer(itemType));
                    }
                }
                int itemType;
                if (GameEngine.queueCount() > 0) {
                    itemType = (Integer) GameEngine.popQueue();
                    switch (itemType) {
                        case 0: {
                            GameEngine.consumeItem(7, -1);
                            break;
                        }
                        case 1: {
                            GameEngine.consumeItem(9, -1);
                            break;
                        }
                        case 3: {
                            GameEngine.consumeItem(8, -1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    itemType = -1;
                }
                if (itemType != -1) {
                    // Side 0 is negative y, and the sides run clockwise; for example, 3 gives the
                    // tile at +1, +1, placed at its centre tileX * 28 + 14.
                    final int side = GameEngine.randomRange(0, 7);
                    int tileX = GLLib.fixedToInt(super.posX) / 28;
                    int tileY = GLLib.fixedToInt(super.posY) / 28;
                    switch (side) {
                        case 0: {
                            tileY--;
                            break;
                        }
                        case 1: {
                            tileX++;
                            tileY--;
                            break;
                        }
                        case 2: {
                            tileX++;
                            break;
                        }
                        case 3: {
                            tileX++;
                            tileY++;
                            break;
                        }
                        case 4: {
                            tileY++;
                            break;
                        }
                        case 5: {
                            tileX--;
                            tileY++;
                            break;
                        }
                        case 6: {
                            tileX--;
                            break;
                        }
                        case 7: {
                            tileX--;
                            tileY--;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final Unit spawnAt = Unit.spawnAt(GLLib.intToFixed(tileX * 28 + 14), GLLib.intToFixed(tileY * 28 + 14), itemType);
                    if (this.isAirborne()) {
                        spawnAt.addFlag(512);
                    }
                    spawnAt.drawLayer = super.drawLayer;
                }
            }
        }
    }

    public final boolean hasItemA() {
        return this.getAttr(5) > 0;
    }

    public final boolean hasItemB() {
        return this.getAttr(6) > 0;
    }

    public final boolean hasItemC() {
        return this.getAttr(7) > 0;
    }

    /**
     * Attribute 6 in fixed point. applyTerrainSpeed adds it to every non-zero speed, and newGame
     * sets attribute 6 from bonusStockSix when item 13 is in stock.
     */
    public final int getRandomPos() {
        return GLLib.intToFixed(this.getAttr(6));
    }

    /**
     * Rebuilds each of the 24 slots' triples the way assignSlot does, adding each slot's previous
     * total back to its reserve, then reselects the earlier slot. If no slot was selected before
     * (-1), slot 23 stays selected. Any exception ends the loop silently and leaves the later
     * slots untouched.
     */
    public final void resetSlotMap() {
        try {
            final int previous = this.slot;
            for (int slotId = 0; slotId <= 23; slotId++) {
                this.selectSlot(slotId);
                int index = this.lookupSlot(this.slot);
                int total;
                if (index == -1) {
                    index = this.findFreeSlot();
                    total = 0;
                }
                else {
                    total = this.getSlotTotal();
                }
                this.assignSlot(this.slot, index);
                if (total > 0) {
                    this.addSlotLimit(this.slot, total);
                }
            }
            if (previous != -1) {
                this.selectSlot(previous);
            }
        }
        catch (Exception ex) {}
    }

    public final int getBonusA() {
        return super.attrs[24];
    }

    public final int getBonusB() {
        return super.attrs[25];
    }

    public final boolean isModeIdle() {
        return this.mode == 0;
    }

    public final boolean isModeOne() {
        return this.mode == 1;
    }

    public final boolean isModeTwo() {
        return this.mode == 2;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final boolean isSlotNone() {
        return this.slot == -1;
    }

    /**
     * Weapon groups are blocks of four slots; slot -1 is in none of them.
     */
    public final boolean isGroupA() {
        return this.slot == 0 || this.slot == 1 || this.slot == 2 || this.slot == 3;
    }

    public final boolean isGroupB() {
        return this.slot == 4 || this.slot == 5 || this.slot == 6 || this.slot == 7;
    }

    public final boolean isGroupC() {
        return this.slot == 8 || this.slot == 9 || this.slot == 10 || this.slot == 11;
    }

    public final boolean isGroupD() {
        return this.slot == 12 || this.slot == 13 || this.slot == 14 || this.slot == 15;
    }

    public final boolean isGroupE() {
        return this.slot == 16 || this.slot == 17 || this.slot == 18 || this.slot == 19;
    }

    public final boolean isCasting() {
        return super.state == 39 || super.state == 40 || super.state == 41;
    }

    final boolean isArenaMode() {
        return super.state == 66;
    }

    final boolean isArenaModeAlt() {
        return super.state == 66;
    }

    public final boolean isBlinking() {
        return super.attrs[37] % 2 == 1;
    }

    public final boolean isStunFlash() {
        return super.attrs[38] % 2 == 1;
    }

    /**
     * False in knockback states 64 and 65, states 19 and 20, the jump states, the throw and the
     * other listed states, and while hidden. applyHit needs this to be true (except for hit type
     * 24), and tick checks projectiles only while it holds.
     */
    final boolean isInteractive() {
        return super.state != 64 && super.state != 65 && super.state != 20 && super.state != 12 && super.state != 13
                && super.state != 17 && super.state != 18 && super.state != 19 && super.state != 24 && !this.isIntroState()
                && super.state != 74 && super.state != 94 && super.state != 95 && super.state != 100 && super.state != 77
                && super.state != 92 && super.state != 67 && super.state != 61 && super.state != 62 && super.state != 69
                && super.state != 70 && super.state != 81 && super.state != 82 && super.state != 83 && super.state != 90
                && super.state != 91 && super.state != 111 && super.state != 112 && super.state != 66 && super.state != 114
                && super.state != 113 && super.state != 131 && super.state != 75 && !this.isHidden();
    }

    /**
     * States 25-33 are the three jump chains set up in setState: 25-27, 28-30 and 31-33.
     */
    public final boolean isIntroState() {
        return super.state == 25 || super.state == 26 || super.state == 27 || super.state == 28 || super.state == 29
                || super.state == 30 || super.state == 31 || super.state == 32 || super.state == 33;
    }

    public final boolean isEndingState() {
        return super.state == 127 || super.state == 128 || super.state == 129 || super.state == 130 || super.state == 131;
    }

    public final boolean isCarrying() {
        return this.carried != null;
    }

    final boolean isPhaseTwo() {
        return this.phase == 2;
    }

    /**
     * Resets the per-round flags and the camera bounds, stores the current position in attrs[19]
     * and attrs[20], stops blinking and clears prevState. When frameMarker is 9999, it first ticks
     * the timers once.
     */
    public final void resetRound() {
        if (PlayerController.frameMarker == 9999L) {
            tickTimers();
            this.tickBlinkTimers();
        }
        resetCameraBounds();
        super.attrs[19] = super.posX;
        super.attrs[20] = super.posY;
        this.canAct = true;
        this.visible = true;
        this.enabled = true;
        this.canAttack = true;
        this.acted = false;
        this.setInvincibleTime(0);
        super.prevState = -1;
    }

    /**
     * Full reset for a new game. It calls resetRound, sets the attributes, frees every slot
     * triple, and builds the saved slot's triple with the starting bonus in reserve. It restores
     * mode and classes from saved values and spends one of each stocked bonus item (11, 12, 13,
     * 10) on its effect. The slot setup acts on GameEngine.player, not this.
     */
    public final void newGame() {
        GameEngine.screenFadeTicks = 80;
        this.holding = false;
        this.resetRound();
        super.attrs[1] = -1;
        PlayerController.shieldTicks = 0;
        setSpeedBoost(0, 0);
        PlayerController.autoMode = false;
        this.setFastMode(false);
        super.attrs[12] = 96000;
        this.setAttr(7, 0);
        super.attrs[21] = 0;
        super.attrs[40] = 0;
        super.attrs[26] = 0;
        if (super.attrs[26] >= 9) {
            super.attrs[26] = 9;
        }
        // Triples must be freed before the saved slot is selected, so lookupSlot misses and
        // findFreeSlot returns 0.
        for (int i = 0; i < 72; i++) {
            this.slotTable[i] = -1;
        }
        this.selectSlot(GameEngine.loadSetting(0));
        if (!GameEngine.player.isSlotNone()) {
            final int lookupSlot = GameEngine.player.lookupSlot(GameEngine.player.slot);
            final int index = lookupSlot == -1 ? GameEngine.player.findFreeSlot() : lookupSlot;
            GameEngine.player.assignSlot(GameEngine.player.slot, index);
            final int startingBonus = GameEngine.startingBonus();
            if (startingBonus > 0) {
                GameEngine.player.addSlotLimit(GameEngine.player.slot, startingBonus);
            }
        }
        GameEngine.player.returnToIdle(true);
        this.setMode(GameEngine.loadSetting(1));
        this.setSpeedClass(GameEngine.savedSpeedClass);
        this.setJumpClass(GameEngine.savedJumpClass);
        // Offsets attrs[1] and attrs[2] depend on the class pair. With no speed class they are -1
        // or 1, with 0; with no jump class they come from offsetsB; with both classes they come
        // from offsetsA, indexed by speed class.
        if (this.hasNoSpeedClass()) {
            if (this.hasNoJumpClass()) {
                super.attrs[1] = -1;
            }
            else {
                super.attrs[1] = 1;
            }
            super.attrs[2] = 0;
        }
        else if (this.hasNoJumpClass()) {
            super.attrs[1] = LevelData.offsetsB[this.speedClass][0];
            super.attrs[2] = LevelData.offsetsB[this.speedClass][1];
        }
        else {
            super.attrs[1] = LevelData.offsetsA[this.speedClass][0];
            super.attrs[2] = LevelData.offsetsA[this.speedClass][1];
        }
        // Assigned directly, without setState, so the animation left by returnToIdle stays.
        super.state = 2;
        this.phase = 1;
        this.inputEnabled = true;
        this.canAct = true;
        this.rangeLimit = 3;
        this.turnDirection = -1;
        GameEngine.resetCooldowns();
        if (GameEngine.stockCount(11) > 0) {
            GameEngine.consumeItem(11, -1);
            // Item 11 gives a 100% boost lasting bonusSpeedTicks ticks.
            setSpeedBoost(100, GameEngine.bonusSpeedTicks());
        }
        if (GameEngine.stockCount(12) > 0) {
            GameEngine.consumeItem(12, -1);
            this.setAttr(5, 1);
        }
        if (GameEngine.stockCount(13) > 0) {
            GameEngine.consumeItem(13, -1);
            this.setAttr(6, GameEngine.bonusStockSix());
        }
        if (GameEngine.stockCount(10) > 0) {
            GameEngine.consumeItem(10, -1);
            this.setAttr(7, GameEngine.bonusStockSeven());
        }
    }

    public final boolean isHolding() {
        return this.holding;
    }

    /**
     * Moves the player one tick on top of applyForces. In state 59 it stops or turns at tile
     * centres ahead of solid tiles. In states 3 and 111 on stairs it snaps to the tile centre and
     * enters state 58. Otherwise a slide direction replaces the velocity. The adjusted position,
     * velocity and push are written back last.
     */
    public final void moveAndCollide() {
        int newX = super.posX;
        int newY = super.posY;
        int vx = super.velX;
        int vy = super.velY;
        int pushX = super.forceX;
        int pushY = super.forceY;
        final int tile = this.getTileHere();
        this.applyForces();
        this.saveScreenPos();
        super.sprite.setPosition(super.screenX, super.screenY);
        this.updateNeighborTiles();
        boolean snapped = false;
        // Stairs snapping runs only in walk state 3 and state 111.
        if (super.state != 3 && super.state != 111) {
            if (super.state == 59) {
                final int tileX = (newX >> 8) / 28;
                final int tileY = (newY >> 8) / 28;
                int stepX = 0;
                int stepY = 0;
                if (vx > 0) {
                    stepX = 1;
                }
                else if (vx < 0) {
                    stepX = -1;
                }
                if (vy > 0) {
                    stepY = 1;
                }
                else if (vy < 0) {
                    stepY = -1;
                }
                // Moving into a closed side drops both the speed and the push on that axis.
                if (super.velX > 0 && !this.isDirClear(2) || super.velX < 0 && !this.isDirClear(0)) {
                    vx = 0;
                    pushX = 0;
                }
                if (super.velY > 0 && this.isBlocked(super.cornerIndices[3]) || super.velY < 0 && this.isBlocked(super.cornerIndices[1])) {
                    vy = 0;
                    pushY = 0;
                }
                // When the next tile along the motion is type 1 or 12, the player is placed at the
                // current tile's centre and the tile's open directions decide the outcome. Moving
                // the way the tile allows ends the slide in idle; moving across it switches to
                // state 60 with attrs[9] set to -1.
                if (GameEngine.tileType(tileX + stepX, tileY + stepY) == 1 || GameEngine.tileType(stepX + tileX, stepY + tileY) == 12) {
                    // << binds after +, so the centre pixel is shifted into fixed point; for
                    // example, tile 3 gives 98 << 8 = 25088.
                    newX = tileX * 28 + 14 << 8;
                    newY = tileY * 28 + 14 << 8;
                    if (!Unit.isDirNorth(tile) && !Unit.isDirSouth(tile)) {
                        if (Unit.isDirWest(tile) || Unit.isDirEast(tile)) {
                            if (vx < 0 && Unit.isDirWest(tile)) {
                                vy = 0;
                                this.playAction(-1, 1);
                                // The state is set directly, so playAction(-1, 1) is called here
                                // for the animation.
                                super.state = 2;
                                vx = 0;
                                pushX = 0;
                                pushY = 0;
                            }
                            else if (vx > 0 && Unit.isDirEast(tile)) {
                                vy = 0;
                                this.playAction(-1, 1);
                                super.state = 2;
                                vx = 0;
                                pushX = 0;
                                pushY = 0;
                            }
                            else if (vy != 0) {
                                vx = 0;
                                vy = 0;
                                pushX = 0;
                                pushY = 0;
                                super.state = 60;
                                super.attrs[9] = -1;
                            }
                        }
                    }
                    else if (vy < 0 && Unit.isDirNorth(tile)) {
                        vy = 0;
                        this.playAction(-1, 1);
                        super.state = 2;
                        vx = 0;
                        pushX = 0;
                        pushY = 0;
                    }
                    else if (vy > 0 && Unit.isDirSouth(tile)) {
                        vy = 0;
                        this.playAction(-1, 1);
                        super.state = 2;
                        vx = 0;
                        pushX = 0;
                        pushY = 0;
                    }
                    else if (vx != 0) {
                        vy = 0;
                        super.state = 60;
                        super.attrs[9] = -1;
                        vx = 0;
                        pushX = 0;
                        pushY = 0;
                    }
                }
            }
        }
        else if (this.isOnStairs()) {
            final int tileX = (super.posX >> 8) / 28;
            final int tileY = (super.posY >> 8) / 28;
            // Horizontal stairs with a horizontal facing snap x only, vertical stairs with a
            // vertical facing snap y only, and every other case snaps both.
            if (!Unit.isDirWest(super.cornerIndices[8]) && !Unit.isDirEast(super.cornerIndices[8]) || super.attrs[35] != 6 && super.attrs[35] != 2) {
                if (!Unit.isDirNorth(super.cornerIndices[8]) && !Unit.isDirSouth(super.cornerIndices[8]) || super.attrs[35] != 0 && super.attrs[35] != 4) {
                    newX = tileX * 28 + 14 << 8;
                    newY = tileY * 28 + 14 << 8;
                }
                else {
                    newY = tileY * 28 + 14 << 8;
                }
            }
            else {
                newX = tileX * 28 + 14 << 8;
            }
            this.setState(58);
            pushY = 0;
            snapped = true;
            pushX = 0;
            vy = 0;
            vx = 0;
        }
        if (!snapped) {
            // A slide from resolveWallHits runs at full state speed along the free axis, with the
            // other axis zeroed. slideDir 1 and 2 are vertical; 3 and 4 are horizontal.
            if (this.slideDir == 1) {
                vy = -this.verticalSpeed();
                vx = 0;
            }
            else if (this.slideDir == 2) {
                vy = this.verticalSpeed();
                vx = 0;
            }
            else if (this.slideDir == 3) {
                vx = -this.horizontalSpeed();
                vy = 0;
            }
            else if (this.slideDir == 4) {
                vx = this.horizontalSpeed();
                vy = 0;
            }
        }
        super.velX = vx;
        super.forceX = pushX;
        super.velY = vy;
        super.forceY = pushY;
        super.posX = newX;
        super.posY = newY;
    }

    /**
     * Collision test for the next step. It projects the leading hitBox edge by velocity plus push
     * and marks an axis as hit when it crosses cameraBounds or enters a blocker rectangle. It then
     * tests the tiles at both ends of that edge, plus the bottom middle for y. A purely straight
     * move blocked on its axis searches for a gap to slide through; otherwise the blocked axes
     * stop.
     */
    final void resolveWallHits() {
        this.slideDir = 0;
        this.updateRect(1);
        int nextX = super.posX;
        int nextY = super.posY;
        final int left = super.hitBox[0];
        final int right = super.hitBox[2];
        final int top = super.hitBox[1];
        final int bottom = super.hitBox[3];
        int centerPx = nextX >> 8;
        int centerPy = nextY >> 8;
        int leftPx = left >> 8;
        final int rightPx = right >> 8;
        int topPx = top >> 8;
        final int bottomPx = bottom >> 8;
        boolean hitX;
        boolean hitY;
        // A zero-width hitBox just advances the centre and skips the bound tests.
        if (super.hitBox[0] != super.hitBox[2]) {
            if (super.velX != 0) {
                if (super.velX > 0) {
                    nextX = super.hitBox[2] + super.velX + super.forceX;
                    hitX = nextX >> 8 >= PlayerController.cameraBounds[2];
                }
                else {
                    nextX = super.hitBox[0] + super.velX + super.forceX;
                    hitX = nextX >> 8 <= PlayerController.cameraBounds[0];
                }
            }
            else {
                hitX = false;
            }
            if (super.velY != 0) {
                if (super.velY > 0) {
                    nextY = super.hitBox[3] + super.velY + super.forceY;
                    hitY = nextY >> 8 >= PlayerController.cameraBounds[3];
                }
                else {
                    nextY = super.hitBox[1] + super.velY + super.forceY;
                    hitY = nextY >> 8 <= PlayerController.cameraBounds[1];
                }
            }
            else {
                hitY = false;
            }
        }
        else {
            nextX += super.velX + super.forceX;
            nextY += super.velY + super.forceY;
            hitY = false;
            hitX = false;
        }
        for (int index = 0; index < GameEngine.blockerCount; index++) {
            final int[] blocker = GameEngine.blockers[index];
            // Blockers are tested at the projected x on the top and bottom edges, and at the
            // projected y on the left and right edges.
            if (GameEngine.pointInRect(nextX, super.hitBox[1], blocker) || GameEngine.pointInRect(nextX, super.hitBox[3], blocker)) {
                hitX = true;
            }
            if (GameEngine.pointInRect(super.hitBox[0], nextY, blocker) || GameEngine.pointInRect(super.hitBox[2], nextY, blocker)) {
                hitY = true;
            }
        }
        final int nextPx = nextX >> 8;
        final int nextPy = nextY >> 8;
        final int tileTop = GameEngine.tileAt(nextPx, super.hitBox[1] >> 8);
        final boolean blockedTop = hitX || this.isBlocked(tileTop);
        final int tileBottom = GameEngine.tileAt(nextPx, super.hitBox[3] >> 8);
        final boolean blockedX = blockedTop || this.isBlocked(tileBottom);
        final int tileLeft = GameEngine.tileAt(super.hitBox[0] >> 8, nextPy);
        final boolean blockedLeft = hitY || this.isBlocked(tileLeft);
        final int tileRight = GameEngine.tileAt(super.hitBox[2] >> 8, nextPy);
        final boolean blockedRight = blockedLeft || this.isBlocked(tileRight);
        // >> 9 halves the sum and converts it to pixels in one step: 25600 + 30720 = 56320, and
        // 56320 >> 9 = 110.
        final int tileMiddle = GameEngine.tileAt(super.hitBox[2] + super.hitBox[0] >> 9, nextPy);
        final boolean blockedY = blockedRight || this.isBlocked(tileMiddle);
        if (blockedX || blockedY) {
            final int vx = super.velX;
            final int vy = super.velY;
            if (blockedX && vx != 0) {
                // Purely horizontal movement against a wall looks for an opening above or below.
                if (vy == 0) {
                    // look up and down for a gap to slide around the obstacle
                    if (!this.isInCutscene()) {
                        // Normally both probes start from the centre row. In cutscenes, upward
                        // probes start from the top edge and downward probes from the bottom edge.
                        topPx = centerPy;
                    }
                    else {
                        centerPy = bottomPx;
                    }
                    boolean openUp = true;
                    boolean slideUp = false;
                    boolean openDown = true;
                    boolean slideDown = false;
                    // Probes up to 9 steps of 14 pixels (126 pixels). A side stays open while the
                    // current column is free, and the first free tile in the target column on an
                    // open side picks that side, with up checked first at each step. The search
                    // stops once both sides are closed.
                    for (int step = 1; step < 10; step++) {
                        final int tileA = GameEngine.tileAt(centerPx, topPx - step * 14);
                        if (openUp && this.isBlocked(tileA)) {
                            openUp = false;
                        }
                        final int tileB = GameEngine.tileAt(nextPx, topPx - step * 14);
                        if (openUp && !this.isBlocked(tileB)) {
                            slideUp = true;
                        }
                        final int tileC = GameEngine.tileAt(centerPx, step * 14 + centerPy);
                        if (openDown && this.isBlocked(tileC)) {
                            openDown = false;
                        }
                        final int tileD = GameEngine.tileAt(nextPx, step * 14 + centerPy);
                        if (openDown && !slideUp && !this.isBlocked(tileD)) {
                            slideDown = true;
                        }
                        if (slideUp || slideDown || !openUp && !openDown) {
                            break;
                        }
                    }
                    if (slideUp) {
                        this.slideDir = 1;
                    }
                    else if (slideDown) {
                        this.slideDir = 2;
                    }
                    else {
                        // With no gap found, horizontal velocity is cleared.
                        this.clearVelX();
                    }
                }
                else {
                    this.clearVelX();
                }
            }
            else if (blockedY && vy != 0) {
                if (vx == 0) {
                    // look left and right for a gap to slide around the obstacle
                    if (!this.isCarrying() && !this.isInCutscene()) {
                        // Normally both probes start from the centre column. When carrying or in a
                        // cutscene, left probes start from the left edge and right probes from the
                        // right edge.
                        leftPx = centerPx;
                    }
                    else {
                        centerPx = rightPx;
                    }
                    boolean openLeft = true;
                    boolean slideLeft = false;
                    boolean openRight = true;
                    boolean slideRight = false;
                    for (int step = 1; step < 10; step++) {
                        final int tileA = GameEngine.tileAt(leftPx - step * 14, centerPy);
                        if (openLeft && this.isBlocked(tileA)) {
                            openLeft = false;
                        }
                        final int tileB = GameEngine.tileAt(leftPx - step * 14, nextPy);
                        if (openLeft && !this.isBlocked(tileB)) {
                            slideLeft = true;
                        }
                        final int tileC = GameEngine.tileAt(step * 14 + centerPx, centerPy);
                        if (openRight && this.isBlocked(tileC)) {
                            openRight = false;
                        }
                        final int tileD = GameEngine.tileAt(step * 14 + centerPx, nextPy);
                        if (openRight && !slideLeft && !this.isBlocked(tileD)) {
                            slideRight = true;
                        }
                        if (slideLeft || slideRight || !openLeft && !openRight) {
                            break;
                        }
                    }
                    if (slideLeft) {
                        this.slideDir = 3;
                    }
                    else if (slideRight) {
                        this.slideDir = 4;
                    }
                    else {
                        this.clearVelY();
                    }
                }
                else {
                    this.clearVelY();
                }
            }
            // Blocked on both axes, all motion stops.
            if (blockedX && blockedY) {
                this.clearMotion();
                this.slideDir = 0;
            }
            // Unless stunned is set, the blocked axes are zeroed and slideDir is cleared, so a
            // slide picked above survives only while stunned.
            if (!this.stunned) {
                if (blockedX) {
                    super.velX = 0;
                }
                if (blockedY) {
                    super.velY = 0;
                }
                this.slideDir = 0;
            }
        }
    }

    /**
     * States 51-54. In these states isBlocked and handleMoveInput use tile bit 0x80 instead of
     * isPassable.
     */
    public final boolean isInCutscene() {
        return super.state == 51 || super.state == 52 || super.state == 53 || super.state == 54;
    }

    public final boolean isCasterState() {
        return super.state == 15 || super.state == 14 || super.state == 16;
    }

    final boolean canDropTarget() {
        return super.state != 17 && super.state != 18 && super.state != 92;
    }

    public final boolean isSkillState() {
        return super.state == 46 || super.state == 47 || super.state == 48;
    }

    /**
     * Stamina and fury are both compared against maxStamina.
     */
    public final boolean isStaminaFull() {
        return super.attrs[16] >= maxStamina();
    }

    public final int getStamina() {
        return super.attrs[16];
    }

    public final boolean isBurstState() {
        return super.state == 42 || super.state == 43 || super.state == 44;
    }

    public final boolean isBurstFull() {
        return super.attrs[14] >= maxStamina();
    }

    public final int getFury() {
        return super.attrs[14];
    }

    public final boolean isLocked() {
        return false;
    }

    /**
     * Enters newState: it starts the state's animation, motion and side effects, then stores the
     * state. super.state holds the old state throughout, which cases such as 72 and 74 and helpers
     * such as startAim rely on.
     */
    public final void setState(final int newState) {
        // Leaving the pause and menu states (118-121) while screenMode is -5 sets screen mode -4.
        if ((this.isPauseState() || this.isMenuState()) && newState != 120 && newState != 118 && newState != 119
                && newState != 121 && GameEngine.screenMode == -5) {
            GameEngine.setScreenMode(-4, -2, false);
        }
        switch (newState) {
            case 1:
            case 2: {
                if (this.isSlotNone()) {
                    this.playAction(3, -1);
                }
                else if (this.isGroupA()) {
                    this.playAction(8, -1);
                }
                else if (this.isGroupB()) {
                    this.playAction(13, -1);
                }
                else if (this.isGroupC()) {
                    this.playAction(278, -1);
                }
                else if (this.isGroupD()) {
                    this.playAction(318, -1);
                }
                else if (this.isGroupE()) {
                    this.playAction(353, -1);
                }
                else if (this.isGroupF()) {
                    this.playAction(394, -1);
                }
                // The idle states stop all motion after picking the group's idle pose.
                this.clearMotion();
                break;
            }
            case 3: {
                this.startIdleAction();
                break;
            }
            case 4: {
                this.playAction(184, 1);
                break;
            }
            case 5: {
                // Dash: a fixed 3072 per axis along the facing, on both axes for a diagonal. The
                // first step is taken immediately through resolveWallHits and moveAndCollide.
                GameEngine.playSound(48);
                this.clearMotion();
                this.playAction(204, 1);
                switch (super.attrs[35]) {
                    case 0: {
                        super.velY = -3072;
                        break;
                    }
                    case 1: {
                        super.velX = 3072;
                        super.velY = -3072;
                        break;
                    }
                    case 2: {
                        super.velX = 3072;
                        break;
                    }
                    case 3: {
                        super.velX = 3072;
                        super.velY = 3072;
                        break;
                    }
                    case 4: {
                        super.velY = 3072;
                        break;
                    }
                    case 5: {
                        super.velX = -3072;
                        super.velY = 3072;
                        break;
                    }
                    case 6: {
                        super.velX = -3072;
                        break;
                    }
                    case 7: {
                        super.velX = -3072;
                        super.velY = -3072;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.resolveWallHits();
                this.moveAndCollide();
                break;
            }
            case 6: {
                this.startAim();
                break;
            }
            case 7: {
                this.stateTimer = 0;
                // Lock-on walk: stateTimer counts milliseconds from zero, and the pose follows the
                // target only when one exists.
                if (this.target != null) {
                    this.faceTarget(this.target);
                    this.startGrab();
                }
                break;
            }
            case 8: {
                this.playAction(523, -1);
                this.clearMotion();
                break;
            }
            case 9: {
                // Aim with the weapon pointed up.
                this.setDirection(0);
                this.playAction(524, -1);
                break;
            }
            case 10: {
                this.playAction(526, 1);
                this.clearMotion();
                break;
            }
            case 12: {
                this.playAction(212, -1);
                this.clearMotion();
                break;
            }
            case 14: {
                this.startEnter();
                this.stateTimer = 0;
                break;
            }
            case 15: {
                this.setAnim(547, -1);
                this.clearMotion();
                // waterFlag is cleared in states 15, 67 and 128, and set in state 131 and on the
                // fall from the mount.
                GameEngine.waterFlag = 0;
                break;
            }
            case 16: {
                this.setAnim(541, 1);
                this.clearMotion();
                break;
            }
            case 17: {
                this.playAction(119, -1);
                this.clearMotion();
                break;
            }
            case 18: {
                this.playAction(134, 1);
                this.clearMotion();
                break;
            }
            case 19: {
                this.playAction(328, 1);
                this.clearMotion();
                break;
            }
            case 20: {
                this.playAction(333, 1);
                break;
            }
            case 21: {
                this.clearMotion();
                this.playAction(451, 1);
                GameEngine.playSound(22);
                break;
            }
            case 22: {
                this.playAction(454, -1);
                break;
            }
            case 23: {
                this.clearMotion();
                this.playAction(457, 1);
                GameEngine.playSound(22);
                break;
            }
            case 24: {
                // Fall: finds the first tile of type 1 or 12 below the player's tile and spreads
                // the drop over the animation's length. A drop of fallLimit or more zeroes health
                // and marks the fall fatal. With the default 71680, a ten-tile (280-pixel) drop is
                // fatal; over 20 frames it falls 3584 per frame.
                this.playAction(328, 1);
                this.clearMotion();
                final int frames = this.getAnimationLength();
                final int tileX = GLLib.fixedToInt(super.posX) / 28;
                int tileY = GLLib.fixedToInt(super.posY) / 28;
                int tile;
                // The search starts one tile below, so the landing is never the current tile.
                do {
                    tileY++;
                    tile = GameEngine.tileType(tileX, tileY);
                } while (tile != 1 && tile != 12);
                final int groundY = GLLib.intToFixed(tileY * 28 + 14);
                super.velY = (groundY - super.posY) / frames;
                if (groundY - super.posY >= PlayerController.fallLimit) {
                    this.fatalFall = true;
                    super.attrs[4] = 0;
                    break;
                }
                this.fatalFall = false;
                break;
            }
            case 25: {
                this.playAction(466, 1);
                this.clearMotion();
                break;
            }
            case 26: {
                this.playAction(469, 1);
                // planPath runs after playAction because it takes its step count from the new
                // animation's length. The same applies to states 29 and 32.
                this.planPath(6);
                break;
            }
            case 27: {
                this.playAction(472, 1);
                break;
            }
            case 28: {
                this.playAction(475, 1);
                this.clearMotion();
                break;
            }
            case 29: {
                this.playAction(478, 1);
                this.planPath(7);
                break;
            }
            case 30: {
                this.playAction(481, 1);
                break;
            }
            case 31: {
                this.playAction(475, 1);
                this.clearMotion();
                break;
            }
            case 32: {
                this.playAction(478, 1);
                this.planPath(8);
                break;
            }
            case 33: {
                this.playAction(481, 1);
                break;
            }
            case 34: {
                this.playAction(499, 1);
                // Resetting stateTimer to 0 lets state 34 fire its special only on the first
                // non-empty attack rect.
                this.stateTimer = 0;
                break;
            }
            case 35: {
                this.playAction(545, 1);
                break;
            }
            case 36: {
                this.playAction(514, 1);
                break;
            }
            case 39: {
                this.playAction(288, 1);
                // State 39 creates the effect, 40 updates it on each loop and 41 plays its end
                // animation, so 41 needs the companion left by 39 or 37.
                this.createWeaponEffect();
                break;
            }
            case 40: {
                this.playAction(293, 1);
                this.updateWeaponEffect();
                break;
            }
            case 41: {
                this.playAction(298, 1);
                final int anim = super.companion.adjustByTerrain(10, 0, super.attrs[35]);
                super.companion.setAnim(anim, 1);
                break;
            }
            case 42: {
                this.playAction(505, 1);
                GameEngine.playSound(39);
                break;
            }
            case 43: {
                this.playAction(508, 1);
                break;
            }
            case 44: {
                this.playAction(511, 1);
                break;
            }
            case 45: {
                // Groups D, F and no weapon keep their current animation in state 45.
                if (this.isGroupA()) {
                    this.playAction(263, 1);
                    break;
                }
                if (this.isGroupB()) {
                    this.playAction(268, 1);
                    break;
                }
                if (this.isGroupC()) {
                    this.playAction(273, 1);
                    break;
                }
                if (this.isGroupE()) {
                    this.playAction(348, 1);
                }
                break;
            }
            case 46: {
                this.useSkill(46);
                this.lunge();
                // The combo window starts closed: comboCount 3 becomes 4 on the first tick unless
                // fire is pressed.
                this.comboCount = 3;
                GameEngine.playSound(16);
                break;
            }
            case 47: {
                this.useSkill(47);
                this.lunge();
                this.comboCount = 3;
                GameEngine.playSound(16);
                break;
            }
            case 48: {
                this.useSkill(48);
                GameEngine.playSound(16);
                break;
            }
            case 49: {
                // Every group, including no weapon, plays 502.
                if (this.isSlotNone()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupA()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupB()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupC()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupD()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupE()) {
                    this.playAction(502, 1);
                    break;
                }
                if (this.isGroupF()) {
                    this.playAction(502, 1);
                }
                break;
            }
            case 51: {
                this.clearMotion();
                // Cutscene idle and walk both choose the facing through moveByInput.
                this.moveByInput(493, -1);
                break;
            }
            case 52: {
                this.moveByInput(496, -1);
                break;
            }
            case 53: {
                this.clearMotion();
                break;
            }
            case 54: {
                this.playAction(493, 1);
                break;
            }
            case 55: {
                this.playAction(-1, -1);
                break;
            }
            case 56: {
                this.playAction(-1, 1);
                break;
            }
            case 57: {
                this.playAction(-1, -1);
                break;
            }
            case 58: {
                // The tile is read first, so the stairs variant matches the current tile.
                this.getTileHere();
                this.playAction(-1, -1);
                break;
            }
            case 59: {
                this.playAction(-1, -1);
                break;
            }
            // No break: the stagger clears motion, then falls through into state 64's animation.
            // Knockback 64 on its own keeps the velocity that applyHit set.
            case 63: {
                this.clearMotion();
            }
            case 64: {
                if (this.isSlotNone()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupA()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupB()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupC()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupD()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupE()) {
                    this.playAction(89, 1);
                }
                else if (this.isGroupF()) {
                    this.playAction(89, 1);
                }
                break;
            }
            case 65: {
                this.playAction(328, 1);
                break;
            }
            case 67: {
                this.playAction(-1, -1);
                GameEngine.waterFlag = 0;
                break;
            }
            case 72: {
                this.clearMotion();
                this.getTileHere();
                // super.state is still the old state here. On stairs, unless coming from 125, the
                // reload is a short stand at altitude 5120; otherwise it is the group's reload
                // pose at 12800.
                if (this.isOnStairs() && super.state != 125) {
                    super.altitude = 5120;
                    this.playAction(-1, 1);
                    break;
                }
                super.altitude = 12800;
                if (this.isGroupA()) {
                    this.playAction(169, -1);
                    break;
                }
                if (this.isGroupB()) {
                    this.playAction(174, -1);
                    break;
                }
                if (this.isGroupC()) {
                    this.playAction(174, -1);
                    break;
                }
                if (this.isGroupE()) {
                    this.playAction(378, -1);
                }
                break;
            }
            case 73: {
                this.startRushAttack();
                break;
            }
            case 74: {
                this.playAction(159, 1);
                // Death records the state it interrupted.
                super.prevState = super.state;
                super.attrs[4] = 0;
                break;
            }
            case 75: {
                this.clearMotion();
                if (this.isInCutscene()) {
                    this.moveByInput(493, -1);
                    break;
                }
                this.playAction(3, -1);
                break;
            }
            case 76: {
                // Faces lastPosition before tick walks the path.
                this.setFacing(Unit.angleToDir(GLLib.atan2(super.lastPosition.x - super.posX, super.lastPosition.y - super.posY)));
                this.playAction(58, -1);
                break;
            }
            case 81:
            case 82:
            case 83: {
                this.clearMotion();
                // States 81-83 move the player to the upper layer.
                this.addFlag(512);
                this.playAction(-1, 1);
                break;
            }
            case 86: {
                this.clearMotion();
                break;
            }
            case 89: {
                this.playAction(-1, -1);
                break;
            }
            case 90:
            case 91: {
                this.clearMotion();
                this.playAction(-1, 1);
                break;
            }
            case 92: {
                this.clearMotion();
                this.playAction(189, 1);
                break;
            }
            case 107:
            case 108:
            case 109: {
                this.clearMotion();
                this.playAction(-1, 1);
                break;
            }
            case 117: {
                GameEngine.openMenu(11);
                break;
            }
            case 118:
            case 119: {
                this.playAction(-1, 1);
                break;
            }
            case 120: {
                this.playAction(-1, -1);
                break;
            }
            case 127: {
                this.playAction(238, 1);
                break;
            }
            case 128: {
                this.playAction(243, -1);
                this.clearMotion();
                GameEngine.waterFlag = 0;
                break;
            }
            case 129: {
                this.playAction(253, 1);
                break;
            }
            case 130: {
                // Held death sets health to 0 before its animation.
                super.attrs[4] = 0;
                this.playAction(248, 1);
                break;
            }
            case 131: {
                this.playAction(258, 1);
                GameEngine.waterFlag = 1;
                break;
            }
            default: {
                break;
            }
        }
        // Stored last, after all the entry work above.
        super.state = newState;
    }

    /**
     * One frame for the player. Timers and animation frames advance first. Everything after that
     * is skipped only while a finished dialog exists outside arena mode. The main block also needs
     * the tick not to be skipped (or the unit to be active) and the game not to be frozen. Inside
     * it run auto reload, projectile hits, aim lock, target search, mana and health upkeep,
     * meters, auto heal, the state's own logic, then applyForces.
     */
    @Override
    public final void tick(final boolean skipped) {
        this.tickCooldown();
        // Static timers are lowered here, once per player tick.
        tickTimers();
        this.syncFlagsToBody();
        this.sortY = super.posY;
        this.tickBlinkTimers();
        if (this.isCooldownReady()) {
            if (super.sprite != null) {
                super.sprite.advanceFrame(GameEngine.frameTime);
            }
            if (super.altSprite != null) {
                super.altSprite.advanceFrame(GameEngine.frameTime);
            }
            if (super.effectA != null) {
                super.effectA.advanceFrame(GameEngine.frameTime);
            }
            if (super.bodyAnim != null) {
                super.bodyAnim.advanceFrame(GameEngine.frameTime);
            }
            if (PlayerController.popupTop != null) {
                PlayerController.popupTop.advanceFrame(GameEngine.frameTime);
            }
            if (PlayerController.popupBottom != null) {
                PlayerController.popupBottom.advanceFrame(GameEngine.frameTime);
            }
        }
        // Skipped only while a dialog exists and its isFinished is true, unless the player is in
        // arena mode (state 66).
        if (GameEngine.dialog == null || !GameEngine.dialog.isFinished() || this.isArenaMode()) {
            if (super.animator != null) {
                super.animator.update();
                if (!super.animator.isActive()) {
                    super.animator = null;
                }
            }
            if (!this.inputEnabled) {
                // With input disabled, the movement key mask is consumed every frame, so no state
                // sees it.
                GameEngine.consumeKey(16010);
            }
            // Both counters drop by one per frame here and stop at zero.
            if (--this.hitCooldown <= 0) {
                this.hitCooldown = 0;
            }
            if (--this.invulnTicks <= 0) {
                this.invulnTicks = 0;
            }
            if ((!skipped || this.isActive()) && !GameEngine.frozen) {
                // Cleared on every active tick; setFacing refills it during the tick.
                super.attrs[36] = -1;
                // Auto reload applies only to groups A, B, C and E; groups D and F use meters
                // instead.
                if (!this.isSlotNone() && !this.isGroupF() && !this.isGroupD()) {
                    // Idle reload needs idle 2 or aim 6 with no target, some reserve left and a
                    // clip that is not full. These conditions must hold for 32 ticks in a row,
                    // counted in hitFrames.
                    boolean reloadIdle = !(super.state != 2 && super.state != 6 || this.target != null
                            || this.getSlotLimit() <= 0 || this.getSlotStock() >= this.getSlotCapacity());
                    // An empty clip with reserve left reloads immediately, except in the listed
                    // states.
                    final boolean emptyClip = super.state != 0 && super.state != 72 && super.state != 73 && super.state != 38
                            && super.state != 74 && super.state != 24 && !this.isCasterState() && super.state != 127
                            && super.state != 128 && super.state != 130 && super.state != 131 && super.state != 17
                            && super.state != 18 && super.state != 12 && super.state != 13 && super.state != 5
                            && super.state != 34 && this.getSlotLimit() > 0 && this.getSlotStock() <= 0;
                    if (reloadIdle) {
                        reloadIdle = ++PlayerController.hitFrames >= 32;
                    }
                    else {
                        PlayerController.hitFrames = 0;
                    }
                    if (reloadIdle || emptyClip) {
                        GameEngine.playSound(32);
                        // In states 125, 127-129, 131, 8, 9, 11, 64 and 65 the reload is instant.
                        // Everywhere else the player stops and enters reload state 72, set to
                        // return to stairs 58 or idle 2, with attrs[32] loaded from the slot's
                        // reload length.
                        if (super.state != 125 && super.state != 127 && super.state != 128 && super.state != 129
                                && super.state != 131 && super.state != 8 && super.state != 9 && super.state != 11
                                && super.state != 64 && super.state != 65) {
                            super.velX = 0;
                            super.velY = 0;
                            if (super.state == 125) {
                                super.prevState = 125;
                            }
                            else if (super.state == 58) {
                                super.prevState = 58;
                            }
                            else {
                                super.prevState = 2;
                            }
                            // setState(72) runs before attrs[32] is loaded; the entry code for 72
                            // does not read it.
                            this.setState(72);
                            super.attrs[32] = this.getSlotLimitBase();
                        }
                        else {
                            this.reload();
                        }
                    }
                }
                // Enemy shots are tested only while the player is interactive. Type 7 shots are
                // also ignored during the jump states and the dash.
                if (this.isInteractive()) {
                    for (int index = 0; index < GameEngine.projectileCount; index++) {
                        final Unit shot = GameEngine.projectiles[index];
                        if (shot != null && shot.state != 2 && (shot.attrs[0] == 8 || shot.attrs[0] == 5 || shot.attrs[0] == 16
                                || shot.attrs[0] == 9 || shot.attrs[0] == 11 || shot.attrs[0] == 20 || shot.attrs[0] == 21
                                || shot.attrs[0] == 22 || shot.attrs[0] == 23 || shot.attrs[0] == 7 || shot.attrs[0] == 29)
                                && (shot.attrs[0] != 7 || !this.isIntroState() && super.state != 5)) {
                            // Types 29 and 7 refresh a copied rect, test it against hitBox and
                            // record the player's position in the shot; other types test bounds2
                            // through overlaps. Either way the shot is set to state 2, which the
                            // filter above skips, so each shot hits at most once.
                            if (shot.attrs[0] != 29 && shot.attrs[0] != 7) {
                                if (GameEngine.overlaps(shot, super.bounds2)) {
                                    this.applyHit(shot, Unit.baseDamage(shot.attrs[0]), 0);
                                    shot.state = 2;
                                }
                            }
                            else {
                                shot.bounds2 = GameEngine.copyRect(shot.bounds2);
                                shot.updateRect(0);
                                if (GameEngine.rectsOverlap(shot.bounds2, super.hitBox)) {
                                    this.applyHit(shot, Unit.baseDamage(shot.attrs[0]), 0);
                                    shot.attrs[5] = GameEngine.player.posX;
                                    shot.attrs[6] = GameEngine.player.posY;
                                    shot.state = 2;
                                }
                            }
                        }
                    }
                }
                // Aim lock is kept in idle 2 unless checkAction(-1) holds, in states 6, 9, 7, 38,
                // 11, 63 and 58, and in the pause and menu states. It is released everywhere else.
                if ((super.state != 2 || super.state == 2 && this.checkAction(-1)) && super.state != 6 && super.state != 9
                        && super.state != 7 && super.state != 38 && super.state != 11 && super.state != 63
                        && super.state != 58 && !this.isSpecialState()) {
                    GameEngine.setAimLock(0);
                }
                if (super.state != 120) {
                    // No target search runs in the listed states, without ammo or a weapon, in
                    // cutscenes or states 14-16, or with groups D and F.
                    final boolean busy = !this.isArenaMode() && (super.state == 0 || super.state == 12 || super.state == 13
                            || super.state == 5 || super.state == 17 || super.state == 18 || super.state == 35
                            || super.state == 36 || super.state == 92 || super.state == 25 || super.state == 26
                            || super.state == 27 || super.state == 28 || super.state == 29 || super.state == 30
                            || super.state == 31 || super.state == 32 || super.state == 33 || super.state == 20
                            || super.state == 70 || super.state == 62 || super.state == 67 || super.state == 104
                            || super.state == 78 || super.state == 79 || super.state == 80 || super.state == 113
                            || super.state == 114 || super.state == 115 || super.state == 111 || super.state == 112
                            || super.state == 122 || super.state == 127 || super.state == 130 || super.state == 131
                            || this.isSpecialState() || this.getSlotTotal() <= 0 || this.isInCutscene()
                            || this.isCasterState() || this.isSlotNone() || this.isGroupD() || this.isGroupF());
                    if (!busy) {
                        // A target that is off screen or no longer targetable ends the lock.
                        if (this.target != null && !this.target.isRectOnScreen(0) || this.target == null || !this.canTarget(this.target)) {
                            PlayerController.targetIndex = -1;
                        }
                        if (PlayerController.targetIndex != -1) {
                            this.targetDir = this.angleTo(this.target, 0, 0);
                        }
                        else {
                            Unit previous = null;
                            if (this.target != null) {
                                previous = this.target;
                            }
                            else {
                                GameEngine.setAimLock(0);
                            }
                            // The current target is dropped when checkAction(-1) fails or the
                            // target has become invalid, so the search below starts over.
                            if (!this.canAttackNow2() || this.target != null && (!this.target.isRectOnScreen(0) || !this.canTarget(this.target))) {
                                this.target = null;
                            }
                            // Search radius is 448, or 196 for group C, or 140 in arena mode. In
                            // arena mode, distance is measured from the screen point, as in
                            // canTarget.
                            int maxDistance = 448;
                            if (this.isGroupC()) {
                                maxDistance = 196;
                            }
                            if (this.isArenaMode()) {
                                maxDistance = 140;
                            }
                            for (int index = 0; index < GameEngine.unitCount; index++) {
                                final Unit candidate = GameEngine.units[index];
                                if (candidate != null && this.canTarget(candidate)) {
                                    int fromX = super.posX;
                                    int fromY = super.posY;
                                    if (this.isArenaMode()) {
                                        fromX = GameEngine.cameraLeft + 240 << 8;
                                        fromY = GameEngine.cameraTop + 160 << 8;
                                    }
                                    int distance = GameEngine.distance(candidate.posX, candidate.posY, fromX, fromY);
                                    if (distance > maxDistance) {
                                        distance = -1;
                                    }
                                    else {
                                        final int limit = GLLib.degreesToUnits(180);
                                        this.candidateAngle = this.angleTo(candidate, 0, 0);
                                        if (!this.isArenaMode() && GLLib.atan2(GLLib.abs(0), GLLib.abs(0)) > limit) {
                                            distance = -1;
                                        }
                                    }
                                    // When checkAction(-1) fails, the target was cleared, and each
                                    // accepted candidate lowers maxDistance to its own distance,
                                    // so the nearest wins and a tie goes to the later one.
                                    // Otherwise the first valid candidate, or the kept target,
                                    // stays, and only its angle is refreshed.
                                    if (distance != -1 && (!this.canAttackNow2() || this.target == null || !this.canTarget(this.target))) {
                                        this.target = candidate;
                                        this.targetDir = this.candidateAngle;
                                        maxDistance = distance;
                                    }
                                    if (this.target == candidate) {
                                        this.targetDir = this.candidateAngle;
                                    }
                                }
                            }
                            // A new target resets the aim lock.
                            if (this.target != null && previous != this.target) {
                                GameEngine.setAimLock(0);
                            }
                        }
                    }
                    else if (this.canDropTarget()) {
                        // When busy, the target is dropped, except in states 17, 18 and 92, which
                        // still use it.
                        this.target = null;
                    }
                }
                this.syncFlagsToBody();
                // The slide direction survives only in walk 3 and lock-on walk 7.
                if (super.state != 3 && super.state != 7) {
                    this.slideDir = 0;
                }
                // Auto mode refills mana by 100 per tick, or 200 while firing at a target.
                // Starting from 0, the 32000 needed for a special takes 320 ticks at 100.
                if (PlayerController.autoMode && super.attrs[12] < 96000) {
                    if (super.state == 38 && this.target != null) {
                        this.addMana(200);
                    }
                    else {
                        this.addMana(100);
                    }
                }
                if (super.state != 74 && super.attrs[4] != 0) {
                    // Low health means a fifth of max or below; for example, max 250 gives 50.
                    if (super.attrs[4] <= super.attrs[3] / 5) {
                        this.lowHealth = true;
                    }
                    else {
                        this.lowHealth = false;
                    }
                    // Bonus regeneration is checked on ticks where GLLib.frameCounter is a multiple of 16.
                    if (super.attrs[4] < super.attrs[3] && GLLib.frameCounter % 16 == 0) {
                        // attrs[28] takes the whole pending amount, so on these ticks the rest of
                        // any regen is paid out in one step. The bonus applies only to speed class
                        // 4, and sound 19 plays when the bonus would fill health.
                        final int[] stats = super.attrs;
                        final int pending = stats[27];
                        int bonus = 0;
                        if (GameEngine.player.speedClass == 4) {
                            bonus = GameEngine.regenBonus();
                        }
                        if (bonus > 0 && super.attrs[4] + bonus >= super.attrs[3]) {
                            GameEngine.playSound(19);
                        }
                        stats[27] = pending + bonus;
                        super.attrs[28] = super.attrs[27];
                    }
                    // Pays out one step and caps health at max. Pending is cleared once health is
                    // full or pending has gone below zero.
                    if (super.attrs[27] > 0) {
                        super.attrs[27] -= super.attrs[28];
                        super.attrs[4] += super.attrs[28];
                        if (super.attrs[4] >= super.attrs[3]) {
                            super.attrs[4] = super.attrs[3];
                        }
                        if (super.attrs[4] == super.attrs[3] || super.attrs[27] < 0) {
                            super.attrs[27] = 0;
                        }
                    }
                }
                // Fast mode costs 1 rage per tick and shakes the screen on every tenth GLLib.frameCounter.
                if (PlayerController.fastMode && super.state != 74) {
                    this.addRage(-1);
                    if (GLLib.frameCounter % 10 == 0) {
                        GameEngine.shakeScreen(5);
                    }
                    // At zero rage, fast mode drains 10 health per tick (none in god mode) and
                    // enters death state 74 when health reaches zero.
                    if (super.attrs[13] <= 0) {
                        if (!GameEngine.godMode) {
                            super.attrs[4] -= 10;
                        }
                        if (super.attrs[4] <= 0) {
                            this.setState(74);
                            GameEngine.playSound(20);
                        }
                    }
                }
                // Group D fury: once countdown attrs[15] drops below zero, burst loop 43 gains 2
                // per tick and every other state loses 1. The countdown stays below zero, so the
                // change repeats every tick until fury fills and reloads it with 48.
                if (this.isGroupD() && --super.attrs[15] < 0) {
                    if (super.state == 43) {
                        this.changeFury(2);
                    }
                    else {
                        this.changeFury(-1);
                    }
                }
                // Group F stamina works the same way: the skill states gain 2 per tick, and
                // everything else drains by the weapon's staminaDrain.
                if (this.isGroupF() && --super.attrs[17] < 0) {
                    if (this.isSkillState()) {
                        this.changeStamina(2);
                    }
                    else {
                        this.changeStamina(-GameEngine.staminaDrain(GameEngine.unitIdOfSlot(this.slot)));
                    }
                }
                // Auto heal triggers at a quarter of max health or below; for example, max 200
                // gives 50. The first stocked item of kinds 0-3 heals its percentage, kind 3 also
                // grants invulnerability, health is capped at max, and both heal popups are shown.
                if (super.attrs[4] != 0 && super.attrs[4] <= super.attrs[3] / 4) {
                    int total = 0;
                    for (int kind = 0; kind <= 3; kind++) {
                        total += GameEngine.stockCount(kind);
                    }
                    if (total != 0) {
                        boolean used = true;
                        if (GameEngine.stockCount(0) > 0) {
                            GameEngine.consumeItem(0, -1);
                            super.attrs[4] += super.attrs[3] * GameEngine.healPctA() / 100;
                        }
                        else if (GameEngine.stockCount(1) > 0) {
                            GameEngine.consumeItem(1, -1);
                            super.attrs[4] += super.attrs[3] * GameEngine.healPctB() / 100;
                        }
                        else if (GameEngine.stockCount(2) > 0) {
                            GameEngine.consumeItem(2, -1);
                            super.attrs[4] += super.attrs[3] * GameEngine.healPctC() / 100;
                        }
                        else if (GameEngine.stockCount(3) > 0) {
                            GameEngine.consumeItem(3, -1);
                            super.attrs[4] += super.attrs[3] * GameEngine.healPctD() / 100;
                            this.startInvulnerability(GameEngine.healInvuln());
                        }
                        else {
                            used = false;
                        }
                        if (super.attrs[4] >= super.attrs[3]) {
                            super.attrs[4] = super.attrs[3];
                        }
                        if (used) {
                            GameEngine.playSound(19);
                            if (PlayerController.popupTop == null) {
                                PlayerController.popupTop = new TileMapManager(GameEngine.effectSprites[5], 0, 0);
                            }
                            PlayerController.popupTop.setSequence(81, 1);
                            if (PlayerController.popupBottom == null) {
                                PlayerController.popupBottom = new TileMapManager(GameEngine.effectSprites[5], 0, 0);
                            }
                            PlayerController.popupBottom.setSequence(80, 1);
                        }
                    }
                }
                // Zeroed so the state code can set its own sort value; it is set back to posY at
                // the end when none did.
                this.sortY = 0;
                switch (super.state) {
                    case 0: {
                        // State 0 runs the new-game setup inside the tick.
                        this.newGame();
                        break;
                    }
                    case 2:
                    case 8: {
                        super.altitude = 12800;
                        final boolean fireHeld = this.isFireHeld();
                        // Group F, and an armed player with no ammo at all, need a fresh press;
                        // every other case fires while the key is held.
                        if (this.isGroupF() || this.getSlotTotal() <= 0 && !this.isSlotNone() ? isFirePressed() : fireHeld) {
                            if (this.finishTarget != null) {
                                this.setState(49);
                            }
                            else if (!this.isSlotNone()) {
                                // The press is consumed so it is not seen again this frame.
                                GameEngine.consumeKey(16416);
                                if (super.state == 8) {
                                    this.setState(9);
                                }
                                else {
                                    this.tryAttack(super.state);
                                }
                            }
                        }
                        else if (super.state != 8 && !this.holding && GameEngine.isKeyHeld(16010)) {
                            // Movement from idle: a double tap dashes; otherwise the player walks
                            // in state 3 if the centre tile is open. State 8 and holding block
                            // both.
                            GameEngine.setAimLock(0);
                            this.getTileHere();
                            if (!this.holding && GameEngine.isDoubleTapped(16010)) {
                                this.faceInput();
                                this.setState(5);
                                break;
                            }
                            if (this.isPassable(super.cornerIndices[8])) {
                                this.faceInput();
                                this.playAction(58, -1);
                                this.setState(3);
                            }
                        }
                        else {
                            // Key mask 524288 also starts a dash.
                            if (GameEngine.isKeyPressed(524288)) {
                                this.faceInput();
                                this.setState(5);
                                break;
                            }
                            if (GameEngine.isKeyPressed(1)) {
                                this.checkStateTransition();
                            }
                        }
                        // Whenever a target is set at this point, idle switches to aim 6, and
                        // state 8 switches to 9.
                        if (this.target != null) {
                            if (super.state == 8) {
                                this.setState(9);
                                break;
                            }
                            this.setState(6);
                        }
                        break;
                    }
                    case 3: {
                        super.altitude = 12800;
                        this.handleMoveInput(2);
                        // Firing while walking keeps 2 as the state to return to.
                        if (this.isFireHeld() && !this.isSlotNone()) {
                            this.tryAttack(2);
                        }
                        break;
                    }
                    case 5: {
                        // The dash lasts until the sprite ends.
                        if (super.sprite.isFinished()) {
                            this.setState(2);
                            break;
                        }
                        // Adds a push of 1024 along the dash axis in the facing's direction. Any
                        // vertical velocity picks the vertical axis; otherwise the horizontal one.
                        final int dir = super.attrs[35];
                        if (super.velY != 0) {
                            if (dir != 0 && dir != 7 && dir != 1) {
                                if (dir == 4 || dir == 5 || dir == 3) {
                                    super.forceY = 1024;
                                }
                            }
                            else {
                                super.forceY = -1024;
                            }
                        }
                        else if (super.velX != 0) {
                            if (dir != 6 && dir != 7 && dir != 5) {
                                if (dir == 2 || dir == 1 || dir == 3) {
                                    super.forceX = 1024;
                                }
                            }
                            else {
                                super.forceX = -1024;
                            }
                        }
                        // Platforms add half of their velocity during a dash.
                        if (super.platform != null && super.platform.kind == 4 && super.platform.isMoving()) {
                            super.velX += super.platform.velX / 2;
                            super.velY += super.platform.velY / 2;
                        }
                        else if (super.platform != null && super.platform.kind == 104 && super.platform.isSubKind11()) {
                            super.velY += super.platform.velY / 2;
                        }
                        // Each axis is limited to 3072 minus the push; for example, velX 3500 with
                        // forceX 1024 becomes 2048.
                        if (super.velX < -3072 || super.velX > 3072) {
                            super.velX = (super.velX < 0 ? -3072 : 3072) - super.forceX;
                        }
                        if (super.velY < -3072 || super.velY > 3072) {
                            super.velY = (super.velY < 0 ? -3072 : 3072) - super.forceY;
                        }
                        if (this.holding) {
                            this.clearMotion();
                        }
                        this.resolveWallHits();
                        this.moveAndCollide();
                        break;
                    }
                    case 6:
                    case 9: {
                        // Aim keeps the facing and pose on the target every tick. Fire shoots or
                        // finishes. Movement dashes on a double tap, or walks, using lock-on walk
                        // 7 when the target is a movable kind; state 9 cannot walk.
                        if (this.target != null) {
                            this.faceTarget(this.target);
                            this.startAim();
                        }
                        if (this.isFireHeld()) {
                            if (this.finishTarget != null) {
                                this.setState(49);
                                break;
                            }
                            this.tryAttack(super.state);
                            break;
                        }
                        if (super.state != 9 && !this.holding && GameEngine.isKeyHeld(16010)) {
                            this.getTileHere();
                            if (!this.holding && GameEngine.isDoubleTapped(16010)) {
                                this.faceInput();
                                this.setState(5);
                                break;
                            }
                            if (this.isPassable(super.cornerIndices[8])) {
                                this.faceInput();
                                if (this.target != null && Unit.isMovableKind(this.target.kind)) {
                                    this.setState(7);
                                    break;
                                }
                                this.setState(3);
                            }
                            break;
                        }
                        if (GameEngine.isKeyPressed(524288)) {
                            this.faceInput();
                            this.setState(5);
                            break;
                        }
                        if (GameEngine.isKeyPressed(1)) {
                            this.checkStateTransition();
                        }
                        break;
                    }
                    case 7: {
                        super.altitude = 12800;
                        // Lock-on walk falls back to aim 6 when movement stops and keeps facing
                        // the target; a fresh press fires.
                        this.handleMoveInput(6);
                        if (this.target != null) {
                            this.faceTarget(this.target);
                            this.startGrab();
                        }
                        if (isFirePressed()) {
                            this.tryAttack(6);
                        }
                        // The lock-on walk ends after stateTimer reaches 300 or when isRectOnScreen(3)
                        // fails.
                        this.stateTimer += GLLib.frameDeltaMs;
                        if (this.stateTimer < 300 && this.isRectOnScreen(3)) {
                            break;
                        }
                        this.setState(3);
                        break;
                    }
                    case 10: {
                        // Once the animation ends, state 10 deselects the weapon and goes to state
                        // 8.
                        if (this.isAnimFinished()) {
                            this.selectSlot(-1);
                            this.setState(8);
                        }
                        break;
                    }
                    case 11:
                    case 38: {
                        // Shot states 11 and 38 end at once when checkAction(3) holds. On the last
                        // frame, held fire with stock chains another shot; otherwise the player
                        // returns to prevState (2 if unset).
                        if (this.checkAction(3)) {
                            this.setState(2);
                            break;
                        }
                        if (this.getFrame() == this.getFrameCount() - 1) {
                            if (this.isFireHeld() && this.getSlotStock() > 0) {
                                this.tryAttack(super.prevState);
                                break;
                            }
                            if (super.prevState < 0) {
                                super.prevState = 2;
                            }
                            this.setState(super.prevState);
                            super.prevState = -1;
                            break;
                        }
                        if (this.target != null) {
                            this.lastDir = this.angleTo(this.target, 0, 0);
                        }
                        this.updateRect(2);
                        if (!GameEngine.isAutoAim()) {
                            this.faceTarget(GameEngine.aimCursor);
                        }
                        // A projectile leaves on each tick the attack rect is non-empty, costing
                        // one shot's worth of stock.
                        if (!GameEngine.isEmptyRect(super.targetPos)) {
                            // The angle is lastDir by default. Against a kind 1 target it points
                            // from the rect toward the aim cursor, unless the rect already
                            // overlaps the target, and it falls back to the facing angle when the
                            // target is outside the aim arc. The shot gets flag 0x200 when either
                            // the player or the target has flag 512.
                            int angle = this.lastDir;
                            if (this.target != null && this.target.kind == 1) {
                                angle = GLLib.atan2(GameEngine.aimCursor.posX - super.targetPos[0], GameEngine.aimCursor.posY - super.targetPos[1]);
                                if (GameEngine.rectsOverlap(super.targetPos, this.target.bounds2)) {
                                    angle = Unit.dirToAngle(super.attrs[35]);
                                }
                            }
                            if (this.target != null && !this.inAim(this.target)) {
                                angle = Unit.dirToAngle(super.attrs[35]);
                            }
                            (this.target != null && (this.target.hasFlag(512) || this.hasFlag(512))
                                    ? GameEngine.spawnProjectile(this.attackStyle(), angle, super.targetPos[0], super.targetPos[1], this.getDisplayMode(), super.posX, super.posY, true, 0, super.flags | 0x200, this.target)
                                    : GameEngine.spawnProjectile(this.attackStyle(), angle, super.targetPos[0], super.targetPos[1], this.getDisplayMode(), super.posX, super.posY, true, 0, super.flags, this.target)).creator = this;
                            this.addSlotStock(this.slot, -this.getSlotCost());
                        }
                        break;
                    }
                    case 14: {
                        this.handleMoveInput(15);
                        // The post-increment counts only while the mount has attrs[3] 2. On the
                        // 34th such tick, the player faces direction 4 and falls with the default
                        // limit, leaving the platform.
                        if (this.mount != null && this.mount.attrs[3] == 2 && this.stateTimer++ > 32) {
                            this.setFacing(4);
                            setFallLimit(0);
                            this.setState(24);
                            super.platform = null;
                            GameEngine.waterFlag = 1;
                        }
                        break;
                    }
                    case 15: {
                        if (!GameEngine.isKeyHeld(4096) && !GameEngine.isKeyHeld(8192)) {
                            // Idle on the mount: with the mount at attrs[3] 2, each tick has a
                            // roll of randomRange(0, 100) below 25 to enter state 16. Left or
                            // right starts walking again.
                            if (this.mount != null && this.mount.attrs[3] == 2 && GameEngine.randomRange(0, 100) < 25) {
                                this.setState(16);
                            }
                            break;
                        }
                        this.faceInput();
                        this.setState(14);
                        break;
                    }
                    case 16: {
                        if (this.isAnimFinished()) {
                            this.setState(15);
                        }
                        break;
                    }
                    case 17: {
                        // Waits while the target is alive and in state 21; otherwise the target is
                        // dropped and the player idles.
                        if (!Unit.isDead(this.target) && this.target.state == 21) {
                            break;
                        }
                        this.target = null;
                        this.setState(2);
                        break;
                    }
                    case 18: {
                        this.updateRect(2);
                        // The grab is applied on every tick the attack rect is non-empty.
                        if (!GameEngine.isEmptyRect(super.targetPos) && this.target != null) {
                            this.target.grabBy(this);
                            GameEngine.playSound(23);
                        }
                        if (this.isAnimFinished()) {
                            GameEngine.setAimLock(0);
                            this.setState(2);
                            this.target = null;
                        }
                        break;
                    }
                    case 19: {
                        if (super.sprite.isFinished()) {
                            this.clearMotion();
                            this.setState(20);
                            break;
                        }
                        this.moveAndCollide();
                        break;
                    }
                    case 20: {
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 24: {
                        // Landing places the player at the centre of the first ground tile (1 or
                        // 12) at or below. A fatal fall then tries a revive item and respawns or
                        // ends the game; any other fall goes to state 20.
                        if (this.isAnimFinished()) {
                            final int tileX = GLLib.fixedToInt(super.posX) / 28;
                            int tileY = GLLib.fixedToInt(super.posY) / 28;
                            while (true) {
                                final int tile = GameEngine.tileType(tileX, tileY);
                                if (tile == 1 || tile == 12) {
                                    break;
                                }
                                tileY++;
                            }
                            super.posY = GLLib.intToFixed(tileY * 28 + 14);
                            if (this.fatalFall) {
                                this.useHealthItems();
                                if (super.attrs[4] > 0) {
                                    this.respawn();
                                }
                                else {
                                    GameEngine.showGameOver();
                                }
                            }
                            else {
                                this.setState(20);
                            }
                            this.clearMotion();
                            // Back on a ground tile, the lower layer is restored.
                            if (this.getTileHere() == 1) {
                                this.drawLayer = 20;
                                this.removeFlag(512);
                            }
                        }
                        break;
                    }
                    case 25: {
                        if (this.isAnimFinished()) {
                            this.setState(26);
                        }
                        break;
                    }
                    case 26:
                    case 29:
                    case 32: {
                        // Jump paths; updateJumpArc sets the next state of each chain.
                        this.updateJumpArc();
                        break;
                    }
                    case 27: {
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 28: {
                        if (this.isAnimFinished()) {
                            this.setState(29);
                        }
                        break;
                    }
                    case 30: {
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 31: {
                        if (this.isAnimFinished()) {
                            this.setState(32);
                        }
                        break;
                    }
                    case 33: {
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 34: {
                        this.updateRect(2);
                        // One cast a special: a one-tick attack rect can last a second tick when
                        // a frame comes sooner than its 45 ms.
                        if (!GameEngine.isEmptyRect(super.targetPos) && this.stateTimer++ == 0) {
                            // Spends 32000 mana outside god mode, the same amount
                            // checkStateTransition required.
                            GameEngine.playSound(40);
                            if (!GameEngine.godMode) {
                                this.addMana(-32000);
                            }
                            if (this.target != null) {
                                GameEngine.castSpecial(this.target.posX, this.target.posY);
                            }
                            else {
                                GameEngine.castSpecial(super.posX, super.posY);
                            }
                        }
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 35: {
                        this.updateRect(2);
                        // The linked actor gets anim 9 once, at the first non-empty attack rect.
                        if (!GameEngine.isEmptyRect(super.targetPos) && this.linkedActor != null) {
                            this.linkedActor.setAnim(9, 1);
                            this.linkedActor = null;
                        }
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 36: {
                        // When the animation ends, a decoy (sprite 46, anim 4) is left one layer
                        // below the player, on the upper level when airborne, in exchange for one
                        // bonusA.
                        if (this.isAnimFinished()) {
                            GameEngine.playSound(14);
                            if (!GameEngine.godMode) {
                                this.addBonusA(-1);
                                this.addBonusB(1);
                            }
                            final Unit decoy = GameEngine.spawn(super.posX, super.posY, 46, 4);
                            decoy.setAnim(4, -1);
                            decoy.addFlag(4);
                            if (this.isAirborne()) {
                                decoy.addFlag(512);
                            }
                            decoy.drawLayer = super.drawLayer - 1;
                            this.setState(2);
                        }
                        break;
                    }
                    case 37: {
                        // Sustained fire continues while both fire and movement are held. The
                        // player walks, faces the target or records the facing, and refreshes the
                        // pose.
                        if (this.isFireHeld() && GameEngine.isKeyHeld(16010)) {
                            this.handleMoveInput(super.state);
                            if (this.target != null) {
                                this.faceTarget(this.target);
                            }
                            else {
                                this.lastDir = Unit.dirToAngle(super.attrs[35]);
                            }
                            this.startSustainedFire();
                            boolean outOfView;
                            // The facing decides which hitBox edges must stay inside viewRect: a
                            // straight facing checks one edge, a diagonal checks two.
                            switch (this.getAttackFacing()) {
                                case 0: {
                                    outOfView = super.hitBox[1] < GameEngine.viewRect[1];
                                    break;
                                }
                                case 1: {
                                    outOfView = !(super.hitBox[1] >= GameEngine.viewRect[1] && super.hitBox[2] <= GameEngine.viewRect[2]);
                                    break;
                                }
                                case 2: {
                                    outOfView = super.hitBox[2] > GameEngine.viewRect[2];
                                    break;
                                }
                                case 3: {
                                    outOfView = !(super.hitBox[3] <= GameEngine.viewRect[3] && super.hitBox[2] <= GameEngine.viewRect[2]);
                                    break;
                                }
                                case 4: {
                                    outOfView = super.hitBox[3] > GameEngine.viewRect[3];
                                    break;
                                }
                                case 5: {
                                    outOfView = !(super.hitBox[3] <= GameEngine.viewRect[3] && super.hitBox[0] >= GameEngine.viewRect[0]);
                                    break;
                                }
                                case 6: {
                                    outOfView = super.hitBox[0] < GameEngine.viewRect[0];
                                    break;
                                }
                                case 7: {
                                    outOfView = !(super.hitBox[1] >= GameEngine.viewRect[1] && super.hitBox[0] >= GameEngine.viewRect[0]);
                                    break;
                                }
                                default: {
                                    outOfView = false;
                                    break;
                                }
                            }
                            // Fire is allowed with no target, or with a target while the hitBox
                            // stays in view.
                            final boolean canFire = this.target != null && !outOfView || this.target == null;
                            if (this.getSlotStock() > 0 && canFire && this.canAct) {
                                // Group C spends stock every third frame here, and its effect does
                                // the rest.
                                if (this.isGroupC()) {
                                    if (GLLib.frameCounter % 3 == 0) {
                                        this.addSlotStock(this.slot, -this.getSlotCost());
                                    }
                                    break;
                                }
                                if (this.target != null) {
                                    this.lastDir = this.angleTo(this.target, 0, 0);
                                }
                                this.updateRect(2);
                                if (!GameEngine.isAutoAim()) {
                                    this.faceTarget(GameEngine.aimCursor);
                                }
                                if (!GameEngine.isEmptyRect(super.targetPos)) {
                                    int angle = this.lastDir;
                                    if (this.target != null && this.target.kind == 1) {
                                        angle = GLLib.atan2(GameEngine.aimCursor.posX - super.targetPos[0], GameEngine.aimCursor.posY - super.targetPos[1]);
                                    }
                                    (this.target != null && (this.target.hasFlag(512) || this.hasFlag(512))
                                            ? GameEngine.spawnProjectile(this.attackStyle(), angle, super.targetPos[0], super.targetPos[1], this.getDisplayMode(), super.posX, super.posY, false, 0, super.flags | 0x200, this.target)
                                            : GameEngine.spawnProjectile(this.attackStyle(), angle, super.targetPos[0], super.targetPos[1], this.getDisplayMode(), super.posX, super.posY, false, 0, super.flags, this.target)).creator = this;
                                    this.addSlotStock(this.slot, -this.getSlotCost());
                                }
                                break;
                            }
                            // Out of stock, out of view or unable to act: the target is dropped
                            // and the player walks on in the attack facing.
                            this.target = null;
                            this.setFacing(this.getAttackFacing());
                            this.setState(3);
                            break;
                        }
                        // Once fire and movement are no longer both held, group C loses its
                        // effect. Held fire restarts an attack from state 6, movement goes to 7 or
                        // 3, and otherwise the player idles.
                        if (this.isGroupC()) {
                            super.companion = null;
                        }
                        if (this.isFireHeld()) {
                            this.tryAttack(6);
                            break;
                        }
                        if (GameEngine.isKeyHeld(16010)) {
                            if (this.target != null) {
                                this.setState(7);
                                break;
                            }
                            this.setState(3);
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    case 39: {
                        if (this.isAnimFinished()) {
                            this.setState(40);
                        }
                        break;
                    }
                    case 40: {
                        this.updateWeaponEffect();
                        if (this.isAnimFinished()) {
                            // At the end of each loop, held fire with stock loops again, turning
                            // to the target first; otherwise the player moves to release state 41.
                            if (this.isFireHeld() && this.getSlotStock() > 0) {
                                if (this.target != null) {
                                    this.faceTarget(this.target);
                                }
                                this.setState(40);
                            }
                            else {
                                this.setState(41);
                            }
                        }
                        // Fire and movement together during the loop go back through tryAttack
                        // from state 40.
                        if (this.isFireHeld() && GameEngine.isKeyHeld(16010)) {
                            this.tryAttack(super.state);
                        }
                        break;
                    }
                    case 41: {
                        if (this.isAnimFinished()) {
                            super.companion = null;
                            this.setState(6);
                        }
                        break;
                    }
                    case 42: {
                        // weaponId equals the slot for group D slots 12-15 and is 12 otherwise.
                        int weaponId = 12;
                        switch (this.slot) {
                            case 12: {
                                weaponId = 12;
                                break;
                            }
                            case 13: {
                                weaponId = 13;
                                break;
                            }
                            case 14: {
                                weaponId = 14;
                                break;
                            }
                            case 15: {
                                weaponId = 15;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        final int level = GameEngine.upgradeLevel(weaponId, 3);
                        // Skips the frames listed for row upgrade level minus 1: when the current
                        // frame matches a listed one and is not the last, it jumps one ahead. The
                        // frame is reread for each entry, so consecutive entries chain in one
                        // tick; row {1, 2} at frame 1 goes to 2, then to 3.
                        if (level > 0) {
                            final int row = level - 1;
                            final int length = PlayerController.comboFrames[row].length;
                            for (int index = 0; index < length; index++) {
                                int frame = this.getFrame();
                                final int frameCount = this.getFrameCount();
                                if (frame == PlayerController.comboFrames[row][index] && ++frame < frameCount) {
                                    super.sprite.setFrame(this.getFrame() + 1);
                                }
                            }
                        }
                        if (this.isAnimFinished()) {
                            this.setState(43);
                        }
                        break;
                    }
                    case 43: {
                        this.strikeTargets();
                        if (this.isAnimFinished()) {
                            // The burst repeats while fire is held and fury is not full. State 43
                            // gains fury every tick, so a full meter ends it.
                            if (!this.isBurstFull() && this.isFireHeld()) {
                                this.setState(43);
                                break;
                            }
                            this.setState(44);
                        }
                        break;
                    }
                    case 44: {
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 45: {
                        this.updateRect(2);
                        if (!GameEngine.isEmptyRect(super.targetPos)) {
                            this.strikeTargets();
                        }
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 46: {
                        this.advanceCombo();
                        this.updateRect(2);
                        // Strikes land only on ticks where frameTick is 0 and the rect is
                        // non-empty.
                        if (!GameEngine.isEmptyRect(super.targetPos) && super.frameTick == 0) {
                            this.strikeTargets();
                        }
                        if (this.isAnimFinished()) {
                            // Another step follows only when fire was pressed in time
                            // (comboAllowed); going from 47 to 48 also requires not holding.
                            if (this.comboAllowed()) {
                                this.setState(47);
                                break;
                            }
                            this.setState(2);
                            break;
                        }
                        // decelerate(256) slows the lunge only on ticks where the cooldown is
                        // ready.
                        if (this.isCooldownReady()) {
                            this.decelerate(256);
                        }
                        break;
                    }
                    case 47: {
                        this.advanceCombo();
                        this.updateRect(2);
                        if (!GameEngine.isEmptyRect(super.targetPos) && super.frameTick == 0) {
                            this.strikeTargets();
                        }
                        if (this.isAnimFinished()) {
                            if (this.comboAllowed() && !this.holding) {
                                this.setState(48);
                                break;
                            }
                            this.setState(2);
                            break;
                        }
                        if (this.isCooldownReady()) {
                            this.decelerate(256);
                        }
                        break;
                    }
                    case 48: {
                        this.updateRect(2);
                        if (!GameEngine.isEmptyRect(super.targetPos) && super.frameTick == 0) {
                            this.strikeTargets();
                        }
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 49: {
                        this.updateRect(2);
                        if (!GameEngine.isEmptyRect(super.targetPos)) {
                            GameEngine.playSound(49);
                            if (this.finishTarget != null) {
                                // Finisher: a kind 1 with role 4, or a kind 22 for which isDowned
                                // holds, takes 9999 with hit type 18. The reference is cleared
                                // after the first non-empty rect, whether or not anything matched.
                                if (this.finishTarget.kind == 1 && this.finishTarget.hasRole4()) {
                                    this.finishTarget.placeAt(9999, 18, -1, -1);
                                }
                                else if (this.finishTarget.kind == 22 && this.finishTarget.isDowned()) {
                                    this.finishTarget.queueMove(9999, 18, -1);
                                }
                                this.finishTarget = null;
                            }
                        }
                        if (this.isAnimFinished()) {
                            this.setState(2);
                        }
                        break;
                    }
                    case 51: {
                        // Cutscene idle 51 and walk 52 rescan the tiles every tick. Movement keys
                        // switch to 52, and releasing them switches back to 51.
                        this.scanTerrain();
                        if (GameEngine.isKeyHeld(16010)) {
                            this.handleMoveInput(52);
                            this.setState(52);
                        }
                        break;
                    }
                    case 52: {
                        this.scanTerrain();
                        if (GameEngine.isKeyHeld(16010)) {
                            this.handleMoveInput(52);
                            break;
                        }
                        this.setState(51);
                        break;
                    }
                    case 54:
                    case 74: {
                        this.updateDeath();
                        break;
                    }
                    case 63: {
                        if (super.sprite.isFinished()) {
                            super.velX = 0;
                            super.velY = 0;
                            this.getTileHere();
                            if (this.isOnStairs()) {
                                this.setState(58);
                                break;
                            }
                            this.setState(2);
                            break;
                        }
                        this.moveAndCollide();
                        break;
                    }
                    case 64:
                    case 65: {
                        // Knockback slows by 768 per tick until decelerate reports a stop; state
                        // 65 then falls into 19.
                        if (this.decelerate(768)) {
                            this.clearMotion();
                            if (super.state == 65) {
                                this.setState(19);
                                break;
                            }
                            this.setState(2);
                        }
                        break;
                    }
                    case 72: {
                        // Reload stand: a double tap dashes and movement switches to walking
                        // reload 73. When attrs[32] runs below zero, the reload happens and the
                        // player idles without the overlay sprite.
                        if (!this.holding && GameEngine.isDoubleTapped(16010)) {
                            this.faceInput();
                            this.setState(5);
                            break;
                        }
                        if (GameEngine.isKeyHeld(16010)) {
                            this.faceInput();
                            this.setState(73);
                            break;
                        }
                        if (--super.attrs[32] < 0) {
                            this.reload();
                            this.setState(2);
                            super.altSprite = null;
                        }
                        break;
                    }
                    case 73: {
                        // Walking reload falls back to 72 when movement stops; the same countdown
                        // finishes it.
                        this.handleMoveInput(72);
                        if (--super.attrs[32] < 0) {
                            this.reload();
                            this.setState(2);
                            super.altSprite = null;
                        }
                        break;
                    }
                    case 76: {
                        // The path walk ends when moveAlongPath returns 1. Until then the player
                        // keeps facing lastPosition.
                        if (this.moveAlongPath(this.horizontalSpeed(), GameEngine.frameTime) == 1) {
                            this.returnToIdle(false);
                            break;
                        }
                        this.setFacing(Unit.angleToDir(GLLib.atan2(super.lastPosition.x - super.posX, super.lastPosition.y - super.posY)));
                        this.playAction(58, -1);
                        break;
                    }
                    case 92: {
                        this.updateThrow();
                        break;
                    }
                    case 130: {
                        // After the held-death animation, the overlay is removed and the normal
                        // death handling runs; state 131 instead returns to idle.
                        if (this.isAnimFinished()) {
                            this.finishDeath();
                            this.updateDeath();
                        }
                        break;
                    }
                    case 131: {
                        if (this.isAnimFinished()) {
                            this.finishDeath();
                            this.setState(2);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // States 64, 65 and the skill states apply their motion elsewhere, through
                // decelerate or the combo logic.
                if (super.state != 64 && super.state != 65 && !this.isSkillState()) {
                    this.applyForces();
                }
                // Restores the default sort key when the state code set none.
                if (this.sortY == 0) {
                    this.sortY = super.posY;
                }
            }
        }
    }
}
