/*
 * Drives the player character: update runs once per frame, ticking timers, reloading, taking
 * projectile hits, choosing an auto-aim target, applying healing, oxygen and weapon gauges, and
 * then a per-state switch that reads keys and moves between states through setState, which does
 * each state's entry work before storing the new state. Walking passes through handleMoveInput,
 * then bounceOffWalls, which may choose a corner nudge in bumpDirection, then moveAndCollide,
 * which applies it. Weapons are chosen by id in slotIndex, with ids grouped four to a group, and
 * their ammo lives in slotTable entries found by searching for the id. Static timers, map bounds
 * and overlay sprites are shared, and several helpers act on Game.player rather than this, so they
 * expect this object to be the game's player.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

/**
 * Most per-player numbers live in the inherited params array. Index 4 is health, capped by index
 * 3. Index 7 absorbs hits before health. 12 is the special meter (up to 96000) and 13 is oxygen (0
 * to 720). 14/15 and 16/17 are the group 4 and group 6 gauges, each with its countdown. 24 is gold
 * and 25 bonus points. 27/28 are the heal-over-time pool and its per-frame amount, and 32 is the
 * reload countdown. 35 is the facing (0 to 7) and 36 a per-frame copy of it. 37 and 38 are flash
 * countdowns.
 */
final class PlayerActor extends Actor {
    /**
     * Frames left on the bonusPercent damage boost; tickTimers counts it down, and isBoostActive
     * reports whether it is still running.
     */
    private static int bonusTimer;
    /**
     * Counted down by tickTimers and zeroed in initPlayer.
     */
    private static int boostTimer;
    /**
     * While positive, adjustSpeed skips the platform slowdown check and leaves the platform
     * reference as it is.
     */
    private static int freezeTimer;
    /**
     * Vertical drop, in the same fixed-point units as posY, at which entering state 24 treats a
     * fall as fatal; setFallLimit supplies the default.
     */
    private static int fallLimit;
    static int savedX;
    static int savedY;
    /**
     * Extra percent applied in computeSpecialDamage while bonusTimer runs, so a value of 100
     * doubles the damage.
     */
    static int bonusPercent;
    /**
     * Shared heal and revive overlay sprites. They are created on first use and advanced in update
     * alongside the player's own sprites.
     */
    static Sprite pickupEffectA;
    static Sprite pickupEffectB;
    /**
     * Pixel limits as left, top, right, bottom. bounceOffWalls tests the leading edge of the
     * player's box against them, and resetBounds restores 0, 0 and the level size.
     */
    public static int[] mapBounds = new int[4];
    /**
     * Consecutive frames in which update found a quiet reload possible; reaching 32 starts the
     * reload, and a hit that gets through takeDamage's gate resets it.
     */
    private static int idleCounter = 0;
    /**
     * Enables meter growth in update and lets weapon mode 0 start the state 34 special in
     * checkStartAttack.
     */
    private static boolean frenzy = false;
    /**
     * While set, update drains oxygen each frame and costs health once it is empty.
     */
    private static boolean oxygenDraining = false;
    private static long resumeCode = -1L;
    private static int lockedTarget = -1;
    // Frames of the charged attack that are skipped, per upgrade level
    private static int[][] comboTable = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};
    /**
     * Arc of a scripted jump, all in world fixed-point: start point, a control point midway along
     * X and above both ends, and the target. planJump fills them, and states 26, 29 and 32 walk
     * the arc.
     */
    private int jumpStartX;
    private int jumpStartY;
    private int jumpMidX;
    private int jumpArcY;
    private int jumpTargetX;
    private int jumpTargetY;
    /**
     * Arc progress. stepIndex runs from 0 to stepTotal inclusive, and stepTotal is the jump
     * animation's length, so the arc ends together with the animation.
     */
    private int stepIndex;
    private int stepTotal;
    /**
     * Tile steps used by planJump for sideways jumps and for one downward case. They are set from
     * outside through setTileOffset.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * Holds posY at the end of update. It is zeroed before the state switch and refilled from posY
     * afterwards if still zero.
     */
    int lastY;
    int retryCount;
    /**
     * Swim facing carried between frames. -1 means none yet, and applyMoveInput replaces it only
     * when input points along an open axis.
     */
    int pendingDirection;
    /**
     * Holds bit 1 << direction for each of directions 0, 2, 4 and 6 whose next three tiles, the
     * player's own tile included, carry the 0x80 flag.
     */
    private int openDirections;
    /**
     * Current movement direction in the same bit layout as openDirections: 1 for negative Y, 4 for
     * positive X, 0x10 for positive Y, 0x40 for negative X.
     */
    private int inputMask;
    /**
     * Angle to the enemy being examined in the targeting loop; it is copied to aimAngle when that
     * enemy becomes or stays the target.
     */
    private int candidateAngle;
    /**
     * When false, bounceOffWalls zeroes each blocked axis and cancels any corner nudge, so nudges
     * only carry into moveAndCollide while this is true.
     */
    private boolean keepDirection;
    /**
     * Selected weapon id, or -1 for none. Ids come in runs of four per group (0-3, 4-7, up to
     * 20-23), which the group tests rely on, and the id also picks a five-int row of
     * GameData.weaponStats.
     */
    int slotIndex;
    /**
     * 0, 1 or 2. It chooses what checkStartAttack does and is persisted by setWeaponMode.
     */
    private int weaponMode;
    /**
     * -1 means no class. The start class selects armour, damage bonuses and class 4 regeneration
     * elsewhere in this file.
     */
    private int startClass;
    private int secondaryClass;
    private int phase;
    /**
     * aimAngle follows the current target or the facing. lastAimAngle is the angle shots actually
     * use and is refreshed from the target on firing frames.
     */
    private int aimAngle;
    private int lastAimAngle;
    boolean lowHealth;
    /**
     * grabTarget drives climbing falls, captor is released by state 35, heldObject slows movement,
     * aimTarget is the auto-aim target, and lockTarget turns a fire press into the state 49
     * finisher.
     */
    Actor grabTarget;
    Actor captor;
    Actor heldObject;
    Actor extraTarget;
    Actor aimTarget;
    Actor lockTarget;
    /**
     * False while captured through setCaptured. tryStartAttack does nothing then, and state 37
     * refuses to shoot.
     */
    boolean isFree = true;
    /**
     * When false, update clears the movement keys every frame.
     */
    private boolean readyFlag = true;
    /**
     * tryStartAttack refuses to start a shot while this is false.
     */
    private boolean attackReady = true;
    /**
     * Corner nudge chosen by bounceOffWalls: 0 none, 1 negative Y, 2 positive Y, 3 negative X, 4
     * positive X. moveAndCollide turns it into velocity.
     */
    private int bumpDirection = 0;
    /**
     * Frame counter for climbing and an accumulator of GLLib.wS for state 7; it is reset on
     * entering states 7 and 14.
     */
    private int animTimer = 0;
    // Three entries per weapon: id, loaded ammo, reserve ammo
    int[] slotTable = new int[72];
    /**
     * Frames the fire key has been held in a row; zeroed whenever isFireHeld sees it up.
     */
    private int repeatCount = 0;
    /**
     * Frames during which takeDamage ignores hits; started by setHitCooldown and counted down in
     * update.
     */
    public int stunTimer = 0;
    /**
     * While positive, hits still play sounds and reactions but leave health and shield unchanged.
     */
    public int hurtTimer = 0;
    private boolean inputLocked = false;
    /**
     * Frames since the action key was last pressed during combo steps 46 and 47. It starts at 3 on
     * entry, so a combo never continues without a fresh press.
     */
    private int comboStep = 3;
    /**
     * Set when entering state 24 with a drop of at least fallLimit; read when that fall lands.
     */
    private boolean fellTooFar = false;

    /**
     * Decides whether other can be auto-aimed. It must be non-friendly, one of the listed kinds in
     * a hittable condition, and not disabled. It must also be in front of the player or within 48
     * distance units, with nothing in between according to isObstructed. In map mode the distance
     * is measured from the screen point 200, 120 pixels from the camera origin instead of from the
     * player.
     */
    private boolean canTarget(Actor other) {
        boolean result;
        if (Actor.isFriendly(other, this)) {
            result = false;
        } else {
            int distance;
            if (isMapMode()) {
                // Addition binds before the shift, so this is (cameraX + 200) << 8: the pixel
                // point moved into the same fixed-point units as posX.
                int centerX = Game.cameraX + 200 << 8;
                int centerY = Game.cameraY + 120 << 8;
                distance = Game.distance(other.posX, other.posY, centerX, centerY);
            } else {
                distance = Game.distanceBetween(other, this);
            }
            // Kind 19 counts only while the player stands still, since velX and velY must both be
            // zero.
            result = (other.kind == 19 && other.sprite != null && other.params[0] == 12
                    && (other.getMoveMode() == 2 || other.getMoveMode() == 12) && velX == 0 && velY == 0
                    || other.kind == 12 && other.isExposed() || other.kind == 1 && other.isAlive()
                    || other.kind == 22 && other.isActive() || other.kind == 41 && other.isAwake()
                    || other.kind == 39 && other.isArmed()) && !Actor.isDisabled(other)
                    && (isFacing(other) || distance <= 48) && !isObstructed(this, other, 0);
        }
        return result;
    }

    /**
     * Passes the offset to other through GLLib.B and lets Actor.isFacingAngle compare the result
     * with the facing in params[35].
     */
    private boolean isFacing(Actor other) {
        int angle = GLLib.B(other.posX - posX, other.posY - posY);
        return Actor.isFacingAngle(params[35], angle);
    }

    public static void setFrenzy(boolean flag) {
        frenzy = flag;
    }

    /**
     * Adds to the loaded count, the second field of the entry holding this weapon id; negative
     * amounts spend ammo. The weapon must already have an entry in the table.
     */
    private void addSlotStock(int weapon, int amount) {
        int slot = findSlot(weapon);
        slotTable[slot * 3 + 1] += amount;
    }

    /**
     * initPlayer clears this with (0, 0). When item 11 is consumed it sets (100, duration), which
     * doubles special damage for that many frames.
     */
    static void setBonusBoost(int percent, int duration) {
        bonusPercent = percent;
        bonusTimer = duration;
    }

    /**
     * Steers while swimming. It builds inputMask from the signs of velX and velY, keeps only bits
     * on axes that scanOpenDirections found open, and faces the lowest-numbered matching
     * direction. For velX > 0 and velY < 0, inputMask is 4 | 1 = 5; if only direction 0 is open,
     * open widens to 0x11 and direction 0 is chosen. Without usable input the previous
     * pendingDirection stays, and the animation is played with that facing.
     */
    private void applyMoveInput(int anim, int loop) {
        scanOpenDirections();
        inputMask = 0;
        if (velX > 0) {
            inputMask |= 4;
        } else if (velX < 0) {
            inputMask |= 0x40;
        }
        if (velY > 0) {
            inputMask |= 0x10;
        } else if (velY < 0) {
            inputMask |= 1;
        }
        // An open direction opens its whole axis, so moving back along an open corridor is allowed
        // even when that end is closed.
        int open = openDirections;
        if ((open & 0x11) != 0) {
            open |= 0x11;
        }
        if ((open & 0x44) != 0) {
            open |= 0x44;
        }
        int direction;
        if ((inputMask & open) != 0) {
            // Finds the lowest set bit. Bits are 1 << direction, so the loop counter equals the
            // direction (0, 2, 4 or 6), and the loop ends because the masked value is non-zero.
            for (direction = 0; (inputMask & open & 1 << direction) == 0; direction++) {}
        } else {
            direction = 0;
        }
        // Overwrites only when nothing is stored yet or the input actually matches an open axis.
        if (pendingDirection == -1 || inputMask != 0 && (open & inputMask) != 0) {
            pendingDirection = direction;
        }
        setDirection(pendingDirection);
        playAnimation(anim, -1);
    }

    /**
     * Linear search over the 24 entries for the first one whose id equals weapon, returning -1
     * when none does; findSlotIndex behaves the same way.
     */
    private int findSlot(int weapon) {
        int slot;
        for (slot = 0; slot < 24; slot++) {
            if (weapon == slotTable[slot * 3]) {
                return slot;
            }
        }
        slot = -1;
        return slot;
    }

    public static int getSlotCost(int weapon) {
        return Game.getWeaponValue(weapon);
    }

    /**
     * Splits animation ids into banks for resolveAnim. Ids 2 to 444 use bank 0 and 449 to 516 use
     * bank 1; anything else, including -1, 0, 1 and 445 to 448, uses bank 2. For example 453 gives
     * 1 and 547 gives 2.
     */
    private static int getAnimBank(int anim) {
        return anim > 1 && anim < 445 ? 0 : anim > 448 && anim < 517 ? 1 : 2;
    }

    /**
     * Applies terrain and lock effects to a base speed. Standing inside the damage box of an
     * enabled kind 39 or 4 platform cuts it to two thirds (2048 becomes 1365); otherwise locked
     * input gives zero. Non-zero results then gain getItemBonus, so a stopped player stays
     * stopped.
     */
    private int adjustSpeed(int speed) {
        boolean onPlatform;
        if (freezeTimer > 0) {
            onPlatform = false;
        } else if (platform != null && (platform.kind == 39 || platform.kind == 4)) {
            // Refreshes the platform's damage box before testing containment; a platform the
            // player has left is forgotten here.
            platform.updateBounds(0);
            if (Game.contains(posX, posY, platform.damageBox) && !Actor.isDisabled(platform)) {
                onPlatform = true;
            } else {
                platform = null;
                onPlatform = false;
            }
        } else {
            onPlatform = false;
        }
        if (onPlatform) {
            speed = (speed << 1) / 3;
        } else if (inputLocked) {
            speed = 0;
        }
        return speed != 0 ? speed + getItemBonus() : speed;
    }

    /**
     * Tests terrainSamples entries. Index 1 also checks 4 and 5, index 3 also checks 6 and 7, and
     * other indices check one sample. moveAndCollide asks for 2 on rightward and 0 on leftward
     * motion, and reads 1 and 3 directly for vertical motion.
     */
    private boolean isDirectionClear(int direction) {
        return direction == 1
                ? !isBlocked(terrainSamples[1]) && !isBlocked(terrainSamples[4]) && !isBlocked(terrainSamples[5])
                : direction == 3
                        ? !isBlocked(terrainSamples[3]) && !isBlocked(terrainSamples[6]) && !isBlocked(terrainSamples[7])
                        : !isBlocked(terrainSamples[direction]);
    }

    /**
     * In swim states a tile blocks unless it has bit 0x80; on land the bit is masked off and
     * isPassable decides. The land branch also re-reads the centre terrain. Terrain 12, or 13
     * while swimming, sets flag 512 with layer 70; terrain 1, or 13 otherwise, clears it with
     * layer 20. Every collision probe therefore keeps the drawing layer current.
     */
    private boolean isBlocked(int tile) {
        boolean swimming = isSwimming();
        boolean blocked;
        if (isSwimState()) {
            blocked = (tile & 0x80) == 0;
        } else {
            blocked = !isPassable(tile & ~0x80);
            int terrain = updateCenterTerrain();
            if (terrain == 12) {
                addFlags(512);
                setLayer(70);
            } else if (terrain != 1) {
                if (terrain == 13) {
                    if (swimming) {
                        addFlags(512);
                        setLayer(70);
                    } else {
                        clearFlags(512);
                        setLayer(20);
                    }
                }
            } else {
                clearFlags(512);
                setLayer(20);
            }
        }
        return blocked;
    }

    /**
     * Applies held move keys for one frame and returns true while any of them is held; on release
     * it stops and switches to idleState. If the player's own tile is not passable, or lacks bit
     * 0x80 when swimming, velocity is left as it was but true is still returned. In climbing state
     * 14 a held 4096 or 8192 key also counts.
     */
    private boolean handleMoveInput(int idleState) {
        boolean moving = Game.isKeyDown(16010);
        boolean handled;
        if (state == 14 && (Game.isKeyDown(4096) || Game.isKeyDown(8192)) || moving) {
            boolean canMove;
            if (!isSwimState()) {
                updateCenterTerrain();
                canMove = isPassable(terrainSamples[8]);
            } else {
                canMove = (Game.getTileFlagsAt(posX >> 8, posY >> 8) & 0x80) != 0;
            }
            if (canMove) {
                velX = 0;
                velY = 0;
                int speedX = computeMoveSpeedX();
                int speedY = computeMoveSpeedY();
                // Diagonals are tested first, each by its own key or by a pair of axis keys, and
                // both components are scaled by 707/1000, roughly 1 over the square root of 2: a
                // base 2048 becomes 1447 per axis. Single keys follow, with 1024 before 2048
                // before 4096 before 8192.
                if (!Game.isKeyDown(2) && (!Game.isKeyDown(1024) || !Game.isKeyDown(4096))) {
                    if (!Game.isKeyDown(128) && (!Game.isKeyDown(2048) || !Game.isKeyDown(4096))) {
                        if (!Game.isKeyDown(8) && (!Game.isKeyDown(1024) || !Game.isKeyDown(8192))) {
                            if (!Game.isKeyDown(512) && (!Game.isKeyDown(2048) || !Game.isKeyDown(8192))) {
                                if (Game.isKeyDown(1024)) {
                                    velY = -speedY;
                                } else if (Game.isKeyDown(2048)) {
                                    velY = speedY;
                                } else if (Game.isKeyDown(4096)) {
                                    velX = -speedX;
                                } else if (Game.isKeyDown(8192)) {
                                    velX = speedX;
                                }
                            } else {
                                velX = speedX * 707 / 1000;
                                velY = speedY * 707 / 1000;
                            }
                        } else {
                            velX = speedX * 707 / 1000;
                            velY = -speedY * 707 / 1000;
                        }
                    } else {
                        velX = -speedX * 707 / 1000;
                        velY = speedY * 707 / 1000;
                    }
                } else {
                    velX = -speedX * 707 / 1000;
                    velY = -speedY * 707 / 1000;
                }
                // Climbing keeps only the horizontal component.
                if (state == 14) {
                    clearVelocityY();
                }
                // Moving platforms carry the player by adding their velocity after the input
                // speed; lifts add only vertical motion.
                if (platform != null && platform.kind == 4 && platform.isMovingPlatform()) {
                    velX += platform.velX;
                    velY += platform.velY;
                }
                if (platform != null && platform.kind == 104 && platform.isLiftMoving()) {
                    velY += platform.velY;
                }
                // The wall check runs before moveAndCollide because it may zero an axis or set
                // bumpDirection, which moveAndCollide then uses.
                if (state != 14) {
                    bounceOffWalls();
                }
                // With all motion cancelled the facing still follows the keys, so the player can
                // turn in place against a wall.
                if (velX == 0 && velY == 0) {
                    setMoveFromKeys();
                } else {
                    setDirection(Actor.directionOf(velX, velY));
                }
                if (!isSwimState()) {
                    if (state == 14) {
                        playClimbAnim();
                    } else if (state != 7 && state != 37) {
                        if (state == 22) {
                            playAnimation(453, -1);
                        } else if (state == 73) {
                            playRunFireAnim();
                        } else {
                            playWalkAnim();
                        }
                    }
                }
                if (state != 14) {
                    moveAndCollide();
                }
                // Swim steering runs last and overrides the facing set above.
                if (isSwimState()) {
                    applyMoveInput(495, -1);
                }
            }
            handled = true;
        } else {
            clearVelocity();
            setState(idleState);
            handled = false;
        }
        return handled;
    }

    /**
     * State 37 (moving fire) uses the group's fire animation. Otherwise the group's standing
     * attack animation plays, replaced by 524 when coming from state 9.
     */
    private void playAttackAnim(int fromState) {
        if (fromState == 37) {
            playFireAnim();
        } else {
            int anim = 28;
            if (isSecondGroup()) {
                anim = 33;
            } else if (isThirdGroup()) {
                anim = 287;
            } else if (isFifthGroup()) {
                anim = 362;
            }
            playAnimation(fromState == 9 ? 524 : anim, -1);
        }
    }

    /**
     * Chooses which attack a fire press starts. With no ammo at all but a weapon, it enters state
     * 45. With loaded ammo, group 4 enters 42 and group 6 enters 46 unless their gauge is full
     * (then only sound 18 plays). Group 3 standing still enters flame state 39, and other weapons
     * fire. Zero loaded ammo with reserve left does nothing here, because reloading is started
     * from update.
     */
    private void tryStartAttack(int fromState) {
        if (isFree) {
            if (getSlotTotal() <= 0 && !hasNoSlot()) {
                clearVelocity();
                setState(45);
            } else if (getSlotStock() > 0) {
                if (isFourthGroup()) {
                    if (!isEnergyFullB()) {
                        clearVelocity();
                        setState(42);
                    } else {
                        Game.playSound(18);
                    }
                } else if (isSixthGroup()) {
                    if (!isEnergyFull()) {
                        clearVelocity();
                        setState(46);
                    } else {
                        Game.playSound(18);
                    }
                } else if (isThirdGroup() && !Game.isKeyDown(16010)) {
                    clearVelocity();
                    setState(39);
                } else {
                    // prevState is where firing returns to; leaving it alone for 38, 11 and 37
                    // keeps the pre-fire state across repeated shots.
                    if (fromState != 38 && fromState != 11 && fromState != 37) {
                        prevState = fromState;
                    }
                    if (aimTarget == null) {
                        if (!attackReady) {
                            return;
                        }
                        clearVelocity();
                        // state is assigned directly instead of through setState, so setState's
                        // entry work is skipped and playAttackAnim supplies the animation. The
                        // result is 11 from state 9, 37 while moving with a weapon outside groups
                        // 1 and 5, and 38 otherwise.
                        if (fromState == 9) {
                            state = 11;
                        } else if (Game.isKeyDown(16010) && !isFirstGroup() && !isFifthGroup()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        animFrame = 12800;
                        // Without a target, shots go along the facing.
                        aimAngle = Actor.angleForDir(params[35]);
                        playAttackAnim(fromState);
                    } else {
                        if (!attackReady) {
                            return;
                        }
                        clearVelocity();
                        animFrame = 12800;
                        if (fromState == 9) {
                            state = 11;
                        } else if (Game.isKeyDown(16010) && !isFirstGroup() && !isFifthGroup()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        // With a target, the facing turns toward the angle found by targeting.
                        setDirection(Actor.dirFromAngle(aimAngle));
                        playAttackAnim(fromState);
                    }
                    // Shots read lastAimAngle, so it is copied at the moment the attack starts.
                    lastAimAngle = aimAngle;
                }
            }
        }
    }

    /**
     * Adds to the group 6 gauge in params[16], clamped to 0..getMaxEnergy; reaching the top also
     * sets the params[17] countdown to 48. update decrements params[17] every frame and changes
     * the gauge only while it is negative. After filling, 48 frames therefore pass before the next
     * change, then the gauge changes every frame.
     */
    private void addStamina(int amount) {
        params[16] += amount;
        if (isEnergyFull()) {
            params[17] = 48;
            params[16] = getMaxEnergy();
        } else if (params[16] < 0) {
            params[16] = 0;
        }
    }

    /**
     * Starts the hit cooldown only when none is running; a running one is not extended or
     * shortened.
     */
    private void setHitCooldown(int frames) {
        if (stunTimer <= 0 && frames > 0) {
            stunTimer = frames;
        }
    }

    /**
     * Only the top is clamped. The one negative use is state 34, which checkStartAttack enters
     * only at 32000 or more.
     */
    private void addMeter(int value) {
        params[12] += value;
        if (params[12] >= 96000) {
            params[12] = 96000;
        }
    }

    /**
     * Entry animations for the three combo steps. Step 48 picks one of three at random, with 418
     * as the fallback for any other value.
     */
    private void handleRollState(int rollState) {
        switch (rollState) {
            case 46:
                playAnimation(408, 1);
                break;
            case 47:
                playAnimation(413, 1);
                break;
            case 48:
                {
                    int anim;
                    switch (Game.random(0, 2)) {
                        case 0:
                            anim = 418;
                            break;
                        case 1:
                            anim = 423;
                            break;
                        case 2:
                            anim = 428;
                            break;
                        default:
                            anim = 418;
                            break;
                    }
                    playAnimation(anim, 1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Same clamping and 48-frame hold as addStamina, applied to the group 4 gauge params[14] and
     * its countdown params[15].
     */
    private void addDashEnergy(int amount) {
        params[14] += amount;
        if (isEnergyFullB()) {
            params[15] = 48;
            params[14] = getMaxEnergy();
        } else if (params[14] < 0) {
            params[14] = 0;
        }
    }

    /**
     * 0 selects the default 40960, which is 160 pixels after the 8-bit shift, or ten 16-pixel
     * tiles.
     */
    public static void setFallLimit(int limit) {
        if (limit == 0) {
            fallLimit = 40960;
        } else {
            fallLimit = limit;
        }
    }

    /**
     * Plans a scripted jump: records the start, finds the target tile for the jump type, and
     * places a control point. Type 6 (state 26) facing 0 searches upward to tile type 12. Type 7
     * (state 29) facing 4 uses tileOffsetY or searches downward to tile type 1. Type 8 (state 32)
     * walks along the facing to a tile of the medium the player is in: 1 or 13 on land, 12 or 13
     * while swimming. Sideways facings 2 and 6 use the tile offsets for types 6 and 7.
     */
    private void planJump(int jumpType) {
        stepIndex = 0;
        // The arc takes as many steps as the current animation is long, so setState plays the jump
        // animation before calling this.
        stepTotal = getAnimLength();
        jumpStartX = posX;
        jumpStartY = posY;
        int direction = params[35];
        // Tile coordinates come from GLLib.Q of the position divided by 16; targets are rebuilt at
        // the tile centre, (tile << 4) + 8 pixels, through GLLib.P.
        int tileX = GLLib.Q(posX) / 16;
        int tileY = GLLib.Q(posY) / 16;
        if (jumpType == 6) {
            if (direction == 0) {
                do {
                    tileY--;
                } while (Game.getTileType(tileX, tileY) != 12);
            } else if (direction == 2 || direction == 6) {
                tileX += tileOffsetX;
                tileY += tileOffsetY;
            }
            if (direction == 0) {
                jumpTargetX = posX;
            } else if (direction == 2 || direction == 6) {
                jumpTargetX = GLLib.P((tileX << 4) + 8);
            }
            jumpTargetY = GLLib.P((tileY << 4) + 8);
        } else if (jumpType == 7) {
            if (direction == 4) {
                if (tileOffsetY != 0) {
                    tileY += tileOffsetY;
                } else {
                    do {
                        tileY++;
                    } while (Game.getTileType(tileX, tileY) != 1);
                }
            } else if (direction == 2 || direction == 6) {
                tileX += tileOffsetX;
                tileY += tileOffsetY;
            }
            if (direction == 4) {
                jumpTargetX = posX;
            } else if (direction == 2 || direction == 6) {
                jumpTargetX = GLLib.P((tileX << 4) + 8);
            }
            jumpTargetY = GLLib.P((tileY << 4) + 8);
        } else if (jumpType == 8) {
            int tile;
            do {
                if (direction == 0) {
                    tileY--;
                } else if (direction == 4) {
                    tileY++;
                } else if (direction == 6) {
                    tileX--;
                } else if (direction == 2) {
                    tileX++;
                }
                tile = Game.getTileType(tileX, tileY);
            } while ((!isOnLand() || tile != 1 && tile != 13) && (!isSwimming() || tile != 12 && tile != 13));
            if (direction != 0 && direction != 4) {
                if (direction == 6 || direction == 2) {
                    jumpTargetX = GLLib.P((tileX << 4) + 8);
                    jumpTargetY = posY;
                }
            } else {
                jumpTargetX = posX;
                jumpTargetY = GLLib.P((tileY << 4) + 8);
            }
        }
        // The control point sits halfway along X and 4096 (16 pixels after the shift) above the
        // higher of the two ends, the one with the smaller Y. For a start Y of 20480 and a target
        // Y of 12288 it lands at 8192.
        jumpMidX = (jumpStartX + jumpTargetX) / 2;
        jumpArcY = (jumpStartY < jumpTargetY ? jumpStartY : jumpTargetY) - 4096;
    }

    /**
     * Clears the game's pending event and widens mapBounds back to the whole level.
     */
    public static void resetTarget() {
        Game.pendingEvent = null;
        resetBounds();
    }

    public static void resetBounds() {
        mapBounds[0] = 0;
        mapBounds[1] = 0;
        mapBounds[2] = Game.levelBounds[2];
        mapBounds[3] = Game.levelBounds[3];
    }

    /**
     * weaponStats holds five ints per weapon id. Field 0 is the magazine size used by reload,
     * initSlot and the auto-reload test.
     */
    private int getSlotFieldA() {
        return GameData.weaponStats[slotIndex * 5];
    }

    /**
     * Field 3 is the ammo each shot or flame tick takes from the loaded count.
     */
    private int getSlotFieldD() {
        return GameData.weaponStats[slotIndex * 5 + 3];
    }

    /**
     * Uses isKeyPressed rather than isKeyDown, so it reacts to a fresh press; combo timing and
     * several attack choices depend on that.
     */
    private static boolean isActionHeld() {
        return Game.isKeyPressed(16416);
    }

    /**
     * Reports whether fire is down and, as a side effect, counts consecutive held frames in
     * repeatCount. An active game event or an open menu counts as not held.
     */
    private boolean isFireHeld() {
        boolean held;
        if (Game.isKeyDown(16416) && Game.activeEvent == null && !Game.menuOpen) {
            repeatCount++;
            held = true;
        } else {
            repeatCount = 0;
            held = false;
        }
        return held;
    }

    public static int getSavedX() {
        return savedX;
    }

    public static int getSavedY() {
        return savedY;
    }

    /**
     * Base damage of the current weapon, raised by the class 3 bonus, then by bonusPercent while
     * the boost runs. With base 40, a class 3 bonus of 25 and bonusPercent 100, 40 becomes 50,
     * then 100. Integer division rounds down at each step.
     */
    private static int computeSpecialDamage() {
        int damage = Game.getWeaponDamage(Game.getWeaponItem(Game.player.slotIndex));
        int boosted = Game.player.applyClassBonusC(damage);
        return isBoostActive() ? boosted * (bonusPercent + 100) / 100 : boosted;
    }

    /**
     * Gauge size for groups 4 and 6: the weapon capacity times 16, so a capacity of 6 gives 96.
     */
    private static int getMaxEnergy() {
        return Game.getWeaponCapacity(Game.getWeaponItem(Game.player.slotIndex)) << 4;
    }

    static int getFullCapacity() {
        return getMaxEnergy();
    }

    static int getCapacity() {
        return getMaxEnergy();
    }

    static boolean isBoostActive() {
        return bonusTimer > 0;
    }

    /**
     * Static countdowns that stop at zero; being static, they are shared by every PlayerActor.
     */
    private static void tickTimers() {
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        if (boostTimer > 0) {
            boostTimer--;
        }
        if (freezeTimer > 0) {
            freezeTimer--;
        }
    }

    private boolean isTransitionState() {
        return isRopeState() || isHangState();
    }

    private boolean isReadyToFire() {
        return isActionAllowed(-1) || isActionAllowed(-1);
    }

    public static boolean isFrenzy() {
        return frenzy;
    }

    public static boolean isOxygenDraining() {
        return oxygenDraining;
    }

    private boolean hasNoStartClass() {
        return startClass == -1;
    }

    private boolean hasNoSecondaryClass() {
        return secondaryClass == -1;
    }

    /**
     * Runs after a death animation or a fatal fall. It consumes one of items 4, 5 or 6, preferring
     * the lowest id, and heals a percent of max health from the Game settings for that item, with
     * a matching invincibility period. With max health 200 and a 50 percent item, health goes from
     * 0 to 100, which lets the caller respawn instead of ending the game.
     */
    private void useReviveItem() {
        int count = 0;
        for (int item = 4; item <= 6; item++) {
            count += Game.getItemCount(item);
        }
        if (count != 0) {
            boolean used = true;
            if (Game.getItemCount(4) > 0) {
                Game.addItem(4, -1);
                int heal = params[3] * Game.getReviveHealSmall() / 100;
                int[] stats = params;
                stats[4] = heal + stats[4];
                setRecoverTimer(Game.getReviveInvincibilitySmall());
            } else if (Game.getItemCount(5) > 0) {
                Game.addItem(5, -1);
                int heal = params[3] * Game.getReviveHealMedium() / 100;
                int[] stats = params;
                stats[4] = heal + stats[4];
                setRecoverTimer(Game.getReviveInvincibilityMedium());
            } else if (Game.getItemCount(6) > 0) {
                Game.addItem(6, -1);
                int heal = params[3] * Game.getReviveHealLarge() / 100;
                int[] stats = params;
                stats[4] = heal + stats[4];
                setRecoverTimer(Game.getReviveInvincibilityLarge());
            } else {
                used = false;
            }
            if (used) {
                Game.playSound(19);
                // The overlay sprite is static, built once and reused; the player's altSprite is
                // dropped.
                if (pickupEffectA == null) {
                    pickupEffectA = new Sprite(Game.spriteSheets[4], 0, 0);
                }
                pickupEffectA.setAnimation(79, 1);
                altSprite = null;
            }
        }
    }

    /**
     * Aim animation per weapon group; groups 4 and 6 and no weapon get none. State 9 also forces
     * facing 0 through setDirectionNoSync, which leaves params[36] unchanged.
     */
    private void playAimAnim() {
        if (state == 9) {
            setDirectionNoSync(0);
            playAnimation(523, -1);
        } else if (isFirstGroup()) {
            playAnimation(18, -1);
        } else if (isSecondGroup()) {
            playAnimation(23, -1);
        } else if (isThirdGroup()) {
            playAnimation(282, -1);
        } else if (isFifthGroup()) {
            playAnimation(357, -1);
        }
    }

    /**
     * Creates the flame as a kind 41 actor at the player, one layer above, with flags 6144, plus
     * flag 512 when swimming, the flag this file pairs with layer 70.
     */
    private void spawnFlame() {
        weaponEffect = Game.spawnActor(Game.player.posX, Game.player.posY, 41, 0);
        int anim = weaponEffect.resolveAnim(0, 0, params[35]);
        weaponEffect.startAnim(anim, -1);
        weaponEffect.setLayer(getLayer() + 1);
        weaponEffect.addFlags(6144);
        if (isSwimming()) {
            weaponEffect.addFlags(512);
        }
        Game.playSound(35);
    }

    /**
     * Keeps the flame in step with the player each frame, using row slotIndex - 8 of
     * GameData.flameAnims (rows 0 to 3 for group 3) at the weapon's upgrade level. It places the
     * flame where the player will be after this frame's velocity. weaponEffect must exist, so
     * spawnFlame has to run first.
     */
    private void updateFlame() {
        int weaponOffset = slotIndex - 8;
        int level = Game.getUpgradeLevel(weaponOffset + 8, 3);
        int flameAnim = GameData.flameAnims[weaponOffset][level];
        int anim = weaponEffect.resolveAnim(flameAnim, 0, params[35]);
        weaponEffect.setAnim(anim, -1);
        weaponEffect.posX = posX + velX;
        weaponEffect.posY = posY + velY;
        if (isSwimming()) {
            weaponEffect.addFlags(512);
        } else {
            weaponEffect.clearFlags(512);
        }
        // Ammo is spent only on frames where GLLib.wV is a multiple of 3.
        if (getSlotStock() > 0 && GLLib.wV % 3 == 0) {
            addSlotStock(slotIndex, -getSlotFieldD());
        }
    }

    /**
     * Group 3 has no projectile animation of its own; it creates the flame if needed and refreshes
     * it.
     */
    private void playFireAnim() {
        if (isFirstGroup()) {
            playAnimation(143, -1);
        } else if (isSecondGroup()) {
            playAnimation(153, -1);
        } else if (isThirdGroup()) {
            if (weaponEffect == null) {
                spawnFlame();
            }
            updateFlame();
            playAnimation(307, -1);
        }
    }

    /**
     * Throw state 92. On each frame with an active attack box it spends one gold and adds a bonus
     * point (both skipped under cheatInvincible). It then launches projectile 8 at the target, or
     * at a point 96 units ahead built from GLLib.U and GLLib.T of the facing angle. When the
     * animation ends it goes idle, to 58 when needsAltIdle holds.
     */
    private void updateThrow() {
        if (sprite.isFinished()) {
            if (needsAltIdle()) {
                setState(58);
            } else {
                setState(2);
            }
        } else {
            updateBounds(2);
            if (!Game.isEmptyBox(attackBox)) {
                if (!Game.cheatInvincible) {
                    addGold(-1);
                    addBonusPoints(1);
                }
                Game.playSound(33);
                if (aimTarget != null) {
                    launchProjectile(8, aimTarget.posX, aimTarget.posY);
                } else {
                    int angle = Actor.angleForDir(params[35]);
                    int offsetX = GLLib.U(angle) * 96;
                    int offsetY = GLLib.T(angle) * 96;
                    launchProjectile(8, offsetX + posX, offsetY + posY);
                }
            }
        }
    }

    /**
     * Counts both flash timers down to zero; isFlashOn and isFlashOnAlt read their parity.
     */
    private void tickFlashTimers() {
        if (params[37] > 0) {
            params[37]--;
        }
        if (params[38] > 0) {
            params[38]--;
        }
    }

    /**
     * Running-fire animations per group; groups 2 and 3 share 342.
     */
    private void playRunFireAnim() {
        if (isFirstGroup()) {
            playAnimation(337, -1);
        } else if (isSecondGroup()) {
            playAnimation(342, -1);
        } else if (isThirdGroup()) {
            playAnimation(342, -1);
        } else if (isFifthGroup()) {
            playAnimation(382, -1);
        }
    }

    /**
     * Moves ammo from reserve into the magazine up to field A. With a magazine of 12, 5 loaded and
     * 4 in reserve, 7 are wanted but capped to 4, leaving 9 loaded and 0 in reserve.
     */
    private void reload() {
        int amount = getSlotFieldA() - getSlotStock();
        if (getSlotRemaining() < amount) {
            amount = getSlotRemaining();
        }
        addSlotRemaining(slotIndex, -amount);
        addSlotStock(slotIndex, amount);
    }

    /**
     * Returns the player to play after a revive. Swim death 54 goes back to swim idle 51 and
     * others to idle 2. If the game has a respawn point, the player moves there, takes layer and
     * flag 512 from that tile's type, and blinks for 30.
     */
    private void respawn() {
        clearFlags(16);
        if (state == 54) {
            setState(51);
        } else {
            setState(2);
        }
        if (Game.respawnPoint != null) {
            posX = Game.respawnPoint.x;
            posY = Game.respawnPoint.y;
            if (Game.getTileTypeAt(posX >> 8, posY >> 8) == 12) {
                addFlags(512);
                setLayer(70);
            } else {
                clearFlags(512);
                setLayer(20);
            }
            Game.startBlink(this, 30);
        }
    }

    /**
     * Death states wait for the animation to finish, then try a revive item: health above zero
     * respawns, otherwise the game ends.
     */
    private void handleDeath() {
        clearVelocity();
        if (sprite.isFinished()) {
            useReviveItem();
            if (params[4] > 0) {
                respawn();
            } else {
                Game.gameOver();
            }
        }
    }

    /**
     * Landing hit for jumps 29 and 32. Every enabled enemy-kind actor whose damage box overlaps
     * the player's bounds takes 30 damage with hit type 18, through the call its kind uses.
     */
    private void stompEnemies() {
        for (int index = 0; index < Game.enemyCount; index++) {
            Actor enemy = Game.enemies[index];
            if (Actor.isEnemyKind(enemy.kind) && !Actor.isDisabled(enemy)) {
                enemy.updateBounds(0);
                if (!Game.isEmptyBox(enemy.damageBox) && Game.intersects(enemy.damageBox, bounds)) {
                    Game.playSound(49);
                    if (enemy.kind == 1) {
                        enemy.applyHit(30, 18, -1);
                    } else if (enemy.kind == 22) {
                        enemy.applyStrike(30, 18);
                    } else if (enemy.kind == 41) {
                        enemy.applyBlast(30, 18);
                    }
                }
            }
        }
    }

    private boolean isRopeState() {
        return state == 120 || state == 118 || state == 119;
    }

    private boolean isHangState() {
        return state == 121;
    }

    /**
     * Hints only show in idle, aim, alt idle or swim idle states, and only when help is enabled.
     */
    public static boolean canShowHint() {
        return Game.player != null && (Game.player.state == 2 || Game.player.state == 6 || Game.player.state == 58
                || Game.player.state == 51) && Game.helpEnabled;
    }

    /**
     * Switches Game.player to the first weapon of the next group, wrapping after group 5 and
     * starting at group 0 when no weapon is held: id 9 is group 2, so the next weapon is 12. Its
     * entry is then rebuilt by initSlot with a full magazine and a fresh reserve, and any ammo it
     * already had is added on top of that reserve.
     */
    public static void cycleWeapon() {
        int current = Game.player.slotIndex;
        int group;
        if (current == -1) {
            group = 0;
        } else {
            group = Game.getWeaponGroup(Game.getWeaponEntry(current)) + 1;
            if (group >= 6) {
                group = 0;
            }
        }
        int weapon = (group << 2) + 0;
        Game.player.selectSlot(weapon);
        int slot = Game.player.findSlotIndex(Game.player.slotIndex);
        int ammo;
        if (slot == -1) {
            slot = Game.player.findFreeSlot();
            ammo = 0;
        } else {
            ammo = Game.player.getSlotTotal();
        }
        Game.player.initSlot(Game.player.slotIndex, slot);
        if (ammo > 0) {
            Game.player.addSlotRemaining(Game.player.slotIndex, ammo);
        }
        Game.player.returnToIdle(true);
    }

    /**
     * Faces the first held key in this order: 4096 and 8192, then the four diagonal keys, then
     * 1024 and 2048. Nothing changes when no key is held.
     */
    private void setMoveFromKeys() {
        if (Game.isKeyDown(4096)) {
            setDirection(6);
        } else if (Game.isKeyDown(8192)) {
            setDirection(2);
        } else if (Game.isKeyDown(2)) {
            setDirection(7);
        } else if (Game.isKeyDown(128)) {
            setDirection(5);
        } else if (Game.isKeyDown(512)) {
            setDirection(3);
        } else if (Game.isKeyDown(8)) {
            setDirection(1);
        } else if (Game.isKeyDown(1024)) {
            setDirection(0);
        } else if (Game.isKeyDown(2048)) {
            setDirection(4);
        }
    }

    /**
     * Base speed per state in fixed-point per frame, before adjustSpeed: 1536 while moving in
     * states 7, 37 or 73, 768 swimming, 512 climbing, carrying or in state 57, otherwise 2048.
     */
    private int computeMoveSpeedX() {
        return state != 7 && state != 37 && state != 73
                ? isSwimState() ? adjustSpeed(768) : isClimbState() ? adjustSpeed(512) : hasItemOnHand() ? adjustSpeed(512)
                        : state == 57 ? adjustSpeed(512) : adjustSpeed(2048)
                : adjustSpeed(1536);
    }

    /**
     * Vertical twin of computeMoveSpeedX without the climbing case; climbing state 14 clears
     * vertical velocity anyway.
     */
    private int computeMoveSpeedY() {
        return state != 7 && state != 37 && state != 73
                ? isSwimState() ? adjustSpeed(768) : hasItemOnHand() ? adjustSpeed(512)
                        : state == 57 ? adjustSpeed(512) : adjustSpeed(2048)
                : adjustSpeed(1536);
    }

    private void enterAttackAnim() {
        if (isFirstGroup()) {
            playAnimation(138, -1);
        } else if (isSecondGroup()) {
            playAnimation(148, -1);
        } else if (isThirdGroup()) {
            playAnimation(302, -1);
        } else if (isFifthGroup()) {
            playAnimation(367, -1);
        }
    }

    /**
     * Walk animation per weapon group, with 58 for no weapon; used on entering state 3 and while
     * walking in handleMoveInput.
     */
    private void playWalkAnim() {
        if (hasNoSlot()) {
            playAnimation(58, -1);
        } else if (isFirstGroup()) {
            playAnimation(63, -1);
        } else if (isSecondGroup()) {
            playAnimation(68, -1);
        } else if (isThirdGroup()) {
            playAnimation(312, -1);
        } else if (isFourthGroup()) {
            playAnimation(322, -1);
        } else if (isFifthGroup()) {
            playAnimation(372, -1);
        } else if (isSixthGroup()) {
            playAnimation(398, -1);
        }
    }

    // Marks the directions in which the next three tiles all carry the water flag
    private void scanOpenDirections() {
        // The scan starts at distance 0, so the player's own tile is the first of the three
        // tested; a direction is open only if all three have the flag.
        openDirections = 0;
        // Pixels to 16-pixel tiles.
        int tileX = (posX >> 8) / 16;
        int tileY = (posY >> 8) / 16;
        int stepY = 0;
        int stepX = 0;
        for (int direction = 0; direction <= 6; direction += 2) {
            if (direction == 0) {
                stepY = -1;
                stepX = 0;
            } else if (direction == 2) {
                stepY = 0;
                stepX = 1;
            } else if (direction == 4) {
                stepY = 1;
                stepX = 0;
            } else if (direction == 6) {
                stepY = 0;
                stepX = -1;
            }
            int distance;
            for (distance = 0; distance < 3
                    && (Game.getTileFlags(stepX * distance + tileX, stepY * distance + tileY) & 0x80) != 0; distance++) {}
            if (distance == 3) {
                openDirections |= 1 << direction;
            }
        }
    }

    private void playClimbAnim() {
        setAnim(547, -1);
        p(params[35] == 6);
    }

    /**
     * Projectile type passed to spawnProjectile: 3 for group 5 weapons, 0 otherwise.
     */
    private int getAttackType() {
        return isFifthGroup() ? 3 : 0;
    }

    /**
     * Hits every listed enemy whose damage box meets attackBox and lacks flag 64. Candidates are
     * enemy kinds, exposed kind 12 and kind 39, and they must be within reach unless the stage
     * type is 1. Group 4 deals special damage as hit type 19, and group 6 deals special damage as
     * type 20 and always tries to stun. Other weapons deal 30 as type 17, with a stun when
     * Game.random(0, 100) is below 5.
     */
    private void applyAreaDamage() {
        for (int index = 0; index < Game.enemyCount; index++) {
            Actor enemy = Game.enemies[index];
            if ((Actor.isEnemyKind(enemy.kind) || enemy.kind == 12 && enemy.isExposed() || enemy.kind == 39)
                    && !Actor.isDisabled(enemy)
                    && (Game.getStageType(Game.currentStage) == 1 || Actor.isInReach(enemy, this))) {
                enemy.updateBounds(0);
                if (!Game.isEmptyBox(enemy.damageBox) && Game.intersects(enemy.damageBox, attackBox) && !enemy.hasFlag(64)) {
                    boolean stuns = Game.random(0, 100) < 5;
                    int damage;
                    int hitMode;
                    int hitType;
                    if (isFourthGroup()) {
                        damage = computeSpecialDamage();
                        hitMode = 3;
                        hitType = 19;
                        stuns = false;
                    } else if (isSixthGroup()) {
                        damage = computeSpecialDamage();
                        if (Actor.isEnemyKind(enemy.kind)) {
                            cn();
                            enemy.cn();
                        }
                        hitMode = 3;
                        hitType = 20;
                        stuns = true;
                    } else {
                        hitMode = -1;
                        hitType = 17;
                        damage = 30;
                    }
                    // Each kind takes the hit through its own method. Stuns apply only to kind 1,
                    // and only when the enemy is not already dying, stunned, knocked back, frozen
                    // or shielded.
                    if (enemy.kind == 1) {
                        enemy.setAttacker(this);
                        enemy.applyHit(damage, hitType, hitMode);
                        if (stuns && !Actor.isDisabled(enemy) && !enemy.isDying() && !enemy.isStunned()
                                && !enemy.isKnockedBack() && !enemy.isFrozen() && !enemy.isShielded()) {
                            enemy.stun(this);
                        }
                    } else if (enemy.kind == 12) {
                        enemy.applyImpact(damage, -1);
                    } else if (enemy.kind == 22) {
                        enemy.applyStrike(damage, hitType);
                    } else if (enemy.kind == 41) {
                        enemy.applyBlast(damage, hitType);
                    } else if (enemy.kind == 39) {
                        enemy.applyDamage(0, 0, damage, 17, -1);
                    }
                    // Only the plain 30-damage hits play the impact sound.
                    if (hitType == 17) {
                        Game.playSound(51);
                    }
                }
            }
        }
    }

    /**
     * Starts a short push along the facing for combo steps 46 and 47: 512 per axis, so diagonal
     * pushes cover more distance than straight ones. Locked input leaves velocity as it was.
     */
    private void lunge() {
        if (!inputLocked) {
            clearVelocity();
            switch (params[35]) {
                case 0:
                    velY = -512;
                    break;
                case 1:
                    velX = 512;
                    velY = -512;
                    break;
                case 2:
                    velX = 512;
                    break;
                case 3:
                    velX = 512;
                    velY = 512;
                    break;
                case 4:
                    velY = 512;
                    break;
                case 5:
                    velX = -512;
                    velY = 512;
                    break;
                case 6:
                    velX = -512;
                    break;
                case 7:
                    velX = -512;
                    velY = -512;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A combo continues only when the action key was pressed within the last four frames of the
     * step. The press sets comboStep to 0 and each later frame adds one, so it is at most 3 at the
     * end only if the press was that recent.
     */
    private boolean canContinueCombo() {
        return comboStep <= 3;
    }

    private void advanceCombo() {
        comboStep++;
        if (isActionHeld()) {
            comboStep = 0;
        }
    }

    /**
     * Like isFacing, but it uses Actor.isAngleAhead and folds facing values of 8 and above down by
     * 8.
     */
    final boolean isAhead(Actor other) {
        int angle = GLLib.B(other.posX - posX, other.posY - posY);
        int direction = params[35];
        return Actor.isAngleAhead(direction >= 8 ? direction - 8 : direction, angle);
    }

    public final void faceTarget(Actor other) {
        if (other != null) {
            int otherX = other.posX;
            int otherY = other.posY;
            setDirection(Actor.directionOf(otherX - posX, otherY - posY));
        }
    }

    /**
     * Enabling and disabling both refill oxygen to its 720 maximum.
     */
    public final void setOxygenDraining(boolean flag) {
        oxygenDraining = flag;
        params[13] = 720;
    }

    /**
     * Drops any carried object, stops, refreshes terrain samples and picks the idle state. It
     * chooses swim idle 51 if asked and the previous state was 51, alt idle 58 when needsAltIdle
     * holds, and 2 otherwise.
     */
    public final void returnToIdle(boolean restoreSwim) {
        heldObject = null;
        clearVelocity();
        updateTerrainSamples();
        if (restoreSwim && prevState == 51) {
            setState(51);
        } else if (needsAltIdle()) {
            setState(58);
        } else {
            setState(2);
        }
    }

    public final void setInputLocked(boolean flag) {
        inputLocked = flag;
    }

    final void setKeepDirection(boolean flag) {
        keepDirection = flag;
    }

    final void setCaptured(Actor by, boolean captured) {
        if (captured) {
            isFree = false;
            captor = by;
        } else {
            isFree = true;
            captor = null;
        }
    }

    public final void setSlotStock(int weapon, int amount) {
        int slot = findSlot(weapon);
        slotTable[slot * 3 + 1] = amount;
    }

    /**
     * Writes the third field of the entry, the reserve count that getSlotRemaining returns.
     */
    public final void setSlotLevel(int weapon, int amount) {
        int slot = findSlot(weapon);
        slotTable[slot * 3 + 2] = amount;
    }

    /**
     * Adds to that reserve field; reload moves it into the magazine.
     */
    public final void addSlotRemaining(int weapon, int amount) {
        int slot = findSlot(weapon);
        slotTable[slot * 3 + 2] += amount;
    }

    /**
     * The animation is resolved with the current facing, so when both change the facing has to be
     * set first.
     */
    public final void playAnimation(int anim, int loop) {
        setAnim(resolveAnim(anim, getAnimBank(anim), params[35]), loop);
    }

    public final void setTileOffset(int offsetX, int offsetY) {
        tileOffsetX = offsetX;
        tileOffsetY = offsetY;
    }

    /**
     * Writes a fresh entry for weapon at index slot, with a full magazine (field A) and a reserve
     * of field 4 minus field A, for example 60 - 12 = 48. selectSlot is called twice, so
     * getSlotFieldA reads this weapon's stats and the old selection then comes back. Each call
     * also loads the weapon and may save its group.
     */
    public final void initSlot(int weapon, int slot) {
        int oldSlot = slotIndex;
        selectSlot(weapon);
        int base = slot * 3;
        slotTable[base] = weapon;
        slotTable[base + 1] = getSlotFieldA();
        slotTable[base + 2] = GameData.weaponStats[slotIndex * 5 + 4] - getSlotFieldA();
        selectSlot(oldSlot);
    }

    /**
     * Applies a hit. It is ignored during the hit cooldown, for non-positive damage, and in
     * invulnerable states unless hitType is 24. Class armour first scales damage down: 20 percent
     * armour turns 50 into 40. Health changes unless cheats, the recover timer or demo mode
     * prevent it, and a positive params[7] takes the whole hit instead. The hit then starts either
     * a death state or a reaction, and finally a short cooldown.
     */
    final void takeDamage(Actor source, int damage, int hitType) {
        if (stunTimer <= 0 && damage > 0 && (isVulnerable() || hitType == 24)) {
            if (!hasNoStartClass()) {
                damage = (100 - Game.getArmorPercent(Game.getClassArmor(startClass))) * damage / 100;
            }
            // A hit that gets past the gate cancels any pending quiet-reload count.
            idleCounter = 0;
            if (!Game.cheatInvincible && hurtTimer <= 0 && !Game.isDemoMode()) {
                // The shield absorbs the entire hit while above zero, even when the hit is larger;
                // nothing beyond it reaches health.
                if (params[7] > 0) {
                    params[7] -= damage;
                } else {
                    params[4] -= damage;
                }
            }
            if (hitType == 8) {
                Game.playSound(21);
            } else if (hitType != 23 && hitType != 4) {
                Game.playSound(20);
            } else {
                Game.playSound(16);
            }
            if (hitType == 21 || hitType == 3) {
                setFlashTimer(16);
            }
            // Death picks swim death 54 in water, chest death 130 from states 128 or 129, and 74
            // otherwise.
            if (params[4] <= 0) {
                params[4] = 0;
                if (isSwimState()) {
                    setState(54);
                } else if (state != 128 && state != 129) {
                    setState(74);
                } else {
                    setState(130);
                }
                Game.onPlayerKilled();
            } else {
                // source must be non-null here. Kind 2 sources with params[0] 16 deal damage
                // without a reaction.
                boolean reacts = !(source.kind == 2 && source.params[0] == 16);
                if (canBeInterrupted(hitType) && reacts) {
                    // Hit types 0, 8, 9 and 10 stagger (63) only when not in cooldown. Types 1, 4
                    // and 23 push the player (64), 2 and 16 knock down (19), and 24 pushes along
                    // the source's diagonal (65).
                    switch (hitType) {
                        case 0:
                        case 8:
                        case 9:
                        case 10:
                            if (stunTimer == 0) {
                                setState(63);
                            }
                            break;
                        case 1:
                        case 4:
                        case 23:
                            {
                                int pushX;
                                int pushY;
                                // Types 4 and 23 push along a single axis, chosen from the
                                // source's movement and the player's own velocity; type 1 pushes
                                // along the line from the source to the player.
                                if (hitType == 4) {
                                    if (source.movesHorizontally()) {
                                        pushX = velX < 0 ? 1 : velX <= 0 && source.posX < posX ? 1 : -1;
                                        pushY = 0;
                                    } else {
                                        pushY = velY < 0 ? 1 : -1;
                                        pushX = 0;
                                    }
                                } else if (hitType == 23) {
                                    // A harmless kind 6 source breaks out of the switch, so there
                                    // is no push, but the cooldown below still applies.
                                    if (source.kind == 6 && source.isHarmless()) {
                                        break;
                                    }
                                    if (source.getAnchor().posX == source.posX) {
                                        pushX = velX < 0 ? 1 : velX <= 0 && source.posX < posX ? 1 : -1;
                                        pushY = 0;
                                    } else {
                                        pushY = velY < 0 ? 1 : -1;
                                        pushX = 0;
                                    }
                                } else {
                                    pushX = posX - source.posX;
                                    pushY = posY - source.posY;
                                }
                                // The push components go through GLLib.B, GLLib.U, GLLib.T and
                                // GLLib.Q with speed 4608, and the facing is set opposite the
                                // resulting motion: (d + 4) % 8 turns 2 into 6.
                                int angle = GLLib.B(pushX, pushY);
                                velX = GLLib.Q(GLLib.U(angle) * 4608);
                                velY = GLLib.Q(GLLib.T(angle) * 4608);
                                setDirection((Actor.directionOf(velX, velY) + 4) % 8);
                                setState(64);
                                break;
                            }
                        case 2:
                        case 16:
                            setState(19);
                            break;
                        case 24:
                            {
                                int pushX;
                                int pushY;
                                // Source params[1] of 1, 3, 5 or 7 gives the four diagonal pushes;
                                // any other value gives a zero offset.
                                switch (source.params[1]) {
                                    case 1:
                                        pushX = -1;
                                        pushY = 1;
                                        break;
                                    case 3:
                                        pushX = 1;
                                        pushY = 1;
                                        break;
                                    case 5:
                                        pushX = 1;
                                        pushY = -1;
                                        break;
                                    case 7:
                                        pushX = -1;
                                        pushY = -1;
                                        break;
                                    default:
                                        pushX = 0;
                                        pushY = 0;
                                        break;
                                }
                                int angle = GLLib.B(pushY, pushX);
                                velX = GLLib.Q(GLLib.U(angle) * 6144);
                                velY = GLLib.Q(GLLib.T(angle) * 6144);
                                setDirection((Actor.directionOf(velX, velY) + 4) % 8);
                                setState(65);
                                break;
                            }
                        default:
                            break;
                    }
                }
                // Push-type hits get 8 frames of cooldown through Game.player, and others get 2 on
                // this object.
                if (damage > 0) {
                    if (hitType != 1 && hitType != 4 && hitType != 23 && hitType != 2) {
                        setHitCooldown(2);
                    } else {
                        Game.player.setHitCooldown(8);
                    }
                }
            }
        }
    }

    /**
     * Adds to the heal pool and recomputes the per-frame amount as pool / 48, at least 1: 100
     * gives 2 per frame and 30 gives 1. update drains the pool.
     */
    public final void addHealOverTime(int amount) {
        params[27] += amount;
        params[28] = params[27] / 48;
        if (params[28] == 0) {
            params[28] = 1;
        }
    }

    /**
     * Keeps oxygen within 0 to 720.
     */
    public final void addOxygen(int amount) {
        params[13] += amount;
        if (params[13] < 0) {
            params[13] = 0;
        } else if (params[13] > 720) {
            params[13] = 720;
        }
    }

    /**
     * For class 1 this returns only the extra damage (bonus percent of damage), and 0 otherwise,
     * so callers add it. The B and C variants instead return the whole scaled damage: class 2 with
     * a bonus of 25 turns 40 into 50.
     */
    public final int applyClassBonusA(int damage) {
        return Game.player.startClass == 1 ? Game.getClassOneBonus() * damage / 100 : 0;
    }

    public final int applyClassBonusB(int damage) {
        return Game.player.startClass == 2 ? (Game.getClassTwoBonus() + 100) * damage / 100 : damage;
    }

    public final int applyClassBonusC(int damage) {
        return Game.player.startClass == 3 ? (Game.getClassThreeBonus() + 100) * damage / 100 : damage;
    }

    /**
     * Also stored in Game, so initPlayer can restore it on the next start.
     */
    public final void setStartClass(int value) {
        startClass = value;
        Game.savedStartClass = value;
    }

    public final void setSecondaryClass(int value) {
        secondaryClass = value;
        Game.savedSecondaryClass = value;
    }

    /**
     * Loads the weapon and, outside demo mode, saves the weapon group when it changes; group
     * values below zero are not saved.
     */
    public final void selectSlot(int weapon) {
        slotIndex = weapon;
        Game.loadWeapon(Game.getWeaponEntry(weapon));
        int group = Game.getWeaponGroup(Game.getWeaponEntry(weapon));
        if (Game.savedWeaponGroup != group && group >= 0 && !Game.isDemoMode()) {
            Game.savedWeaponGroup = (byte) group;
            Game.save(9);
        }
    }

    /**
     * Mode 0 turns frenzy on, and modes 1 and 2 grant gold from game parameters 25 and 26. The
     * mode is saved when it changes, outside demo mode.
     */
    public final void setWeaponMode(int mode) {
        weaponMode = mode;
        switch (weaponMode) {
            case 0:
                frenzy = true;
                break;
            case 1:
                addGold(Game.getParam(25));
                break;
            case 2:
                addGold(Game.getParam(26));
                break;
            default:
                break;
        }
        if (Game.savedMode != mode && !Game.isDemoMode()) {
            Game.savedMode = (byte) mode;
            Game.save(9);
        }
    }

    public final void addGold(int amount) {
        params[24] += amount;
    }

    public final void addBonusPoints(int amount) {
        params[25] += amount;
    }

    public final int findSlotIndex(int weapon) {
        int slot;
        for (slot = 0; slot < 24; slot++) {
            if (weapon == slotTable[slot * 3]) {
                return slot;
            }
        }
        slot = -1;
        return slot;
    }

    final void setStatus(int value) {
        setAttribute(7, value);
    }

    /**
     * The bank is derived from the action id, so -1 and other ids outside the listed ranges use
     * bank 2.
     */
    public final boolean isActionAllowed(int action) {
        return checkAction(action, getAnimBank(action));
    }

    /**
     * params[36] is reset to -1 at the start of each active update, so it reflects only facings
     * set during that frame.
     */
    public final void setDirection(int direction) {
        params[35] = direction;
        params[36] = direction;
    }

    public final void setDirectionNoSync(int direction) {
        params[35] = direction;
    }

    /**
     * Starts the recover period only when none is running.
     */
    final void setRecoverTimer(int frames) {
        if (hurtTimer <= 0 && frames > 0) {
            hurtTimer = frames;
        }
    }

    public final void setMeter(int value) {
        params[12] = value;
        if (params[12] >= 96000) {
            params[12] = 96000;
        }
    }

    /**
     * Odd values show the flash, so a value of 16 blinks every frame as it counts down.
     */
    public final void setFlashTimer(int frames) {
        params[37] = frames;
    }

    /**
     * When the state is walk 3, dash 5, reload 72 or 73, or fire 38 and the hit is a push type (4,
     * 1, 23 or 24), the answer is true. Otherwise hit types 21 and 3 never interrupt, and other
     * hits interrupt unless the state is in the long list of busy states below.
     */
    final boolean canBeInterrupted(int hitType) {
        return state != 3 && state != 5 && state != 72 && state != 73 && state != 38
                || hitType != 4 && hitType != 1 && hitType != 23 && hitType != 24
                ? hitType != 21 && hitType != 3
                        ? state != 62 && state != 69 && state != 70 && state != 72 && state != 73 && state != 3
                                && state != 5 && state != 34 && state != 35 && state != 36 && state != 38 && state != 48
                                && !isFlameState() && state != 42 && state != 44 && state != 45 && state != 49
                                && state != 58 && state != 50 && state != 71 && state != 79 && state != 80 && state != 59
                                && state != 123 && state != 124 && state != 125 && state != 93 && state != 115
                                && state != 96 && state != 97 && state != 51 && state != 52 && state != 14 && state != 15
                                && state != 16 && state != 126 && state != 116 && state != 127 && state != 63
                                && state != 128 && state != 129 && state != 130 && state != 131 && state != 75
                                && state != 53
                        : false
                : true;
    }

    public final boolean isSixthGroup() {
        return slotIndex == 20 || slotIndex == 21 || slotIndex == 22 || slotIndex == 23;
    }

    /**
     * Returns the first entry whose id is -1, the marker initPlayer writes into all 24, or -1 when
     * the table is full.
     */
    public final int findFreeSlot() {
        int slot;
        for (slot = 0; slot < 24; slot++) {
            if (slotTable[slot * 3] == -1) {
                return slot;
            }
        }
        slot = -1;
        return slot;
    }

    public final int getSlotFieldB() {
        return GameData.weaponStats[slotIndex * 5 + 1];
    }

    public final int getSlotFieldC() {
        return GameData.weaponStats[slotIndex * 5 + 2];
    }

    /**
     * Loaded ammo of the selected weapon; the selected weapon must have an entry.
     */
    public final int getSlotStock() {
        int slot = findSlot(slotIndex);
        return slotTable[slot * 3 + 1];
    }

    public final int getSlotRemaining() {
        int slot = findSlot(slotIndex);
        return slotTable[slot * 3 + 2];
    }

    /**
     * Loaded plus reserve. Zero or less means the weapon is fully out of ammo, which makes fire
     * presses enter state 45.
     */
    public final int getSlotTotal() {
        return getSlotStock() + getSlotRemaining();
    }

    public final boolean isNotBusy() {
        return state != 126 && state != 121 && state != 122;
    }

    public final void resetToIdle() {
        returnToIdle(true);
    }

    final int getDirection2() {
        return params[35];
    }

    final int getDirectionB() {
        return params[36];
    }

    /**
     * During jump arc states 26, 29 and 32 the stored facing is used; other states ask
     * getMoveDirection.
     */
    final int getFacing() {
        return state != 26 && state != 29 && state != 32 ? getMoveDirection() : params[35];
    }

    public final int getMeter() {
        return params[12];
    }

    /**
     * Starts the weapon mode's special. Mode 0 needs frenzy and a meter of at least 32000, and
     * enters state 34, which spends 32000. Modes 1 and 2 need gold: mode 1 summons (36) and mode 2
     * throws (92).
     */
    public final void checkStartAttack() {
        switch (weaponMode) {
            case 0:
                if (frenzy && params[12] >= 32000) {
                    setState(34);
                }
                break;
            case 1:
            case 2:
                if (params[24] > 0) {
                    if (isModeB()) {
                        setState(36);
                        break;
                    }
                    setState(92);
                }
                break;
            default:
                break;
        }
    }

    public final int getOxygen() {
        return params[13];
    }

    /**
     * When the game allows drops, it queues one entry per owned item 7, 8 and 9 as pickup types 0,
     * 3 and 1. It takes the first entry Game.dequeue gives and removes one of that item. The
     * pickup then spawns at the centre of a random neighbouring tile, with the player's water flag
     * and layer.
     */
    public final void applyItemDrop() {
        if (Game.canDropItems()) {
            int count = 0;
            for (int item = 7; item <= 9; item++) {
                count += Game.getItemCount(item);
            }
            if (count != 0) {
                Game.prepareQueue(count);
                for (int item = 7; item <= 9; item++) {
                    int itemCount = Game.getItemCount(item);
                    int pickupType;
                    switch (item) {
                        case 7:
                            pickupType = 0;
                            break;
                        case 8:
                            pickupType = 3;
                            break;
                        case 9:
                            pickupType = 1;
                            break;
                        default:
                            pickupType = 0;
                            break;
                    }
                    for (int index = 0; index < itemCount; index++) {
                        Game.enqueue(new Integer(pickupType));
                    }
                }
                int dropType;
                if (Game.queueSize() > 0) {
                    dropType = (Integer) Game.dequeue();
                    switch (dropType) {
                        case 0:
                            Game.addItem(7, -1);
                            break;
                        case 1:
                            Game.addItem(9, -1);
                            break;
                        case 3:
                            Game.addItem(8, -1);
                            break;
                        default:
                            break;
                    }
                } else {
                    dropType = -1;
                }
                if (dropType != -1) {
                    int direction = Game.random(0, 7);
                    int tileX = GLLib.Q(posX) / 16;
                    int tileY = GLLib.Q(posY) / 16;
                    // Direction 0 is negative Y, and the numbers turn through positive X at 2,
                    // positive Y at 4 and negative X at 6, with odd numbers between them.
                    switch (direction) {
                        case 0:
                            tileY--;
                            break;
                        case 1:
                            tileX++;
                            tileY--;
                            break;
                        case 2:
                            tileX++;
                            break;
                        case 3:
                            tileX++;
                            tileY++;
                            break;
                        case 4:
                            tileY++;
                            break;
                        case 5:
                            tileX--;
                            tileY++;
                            break;
                        case 6:
                            tileX--;
                            break;
                        case 7:
                            tileX--;
                            tileY--;
                            break;
                        default:
                            break;
                    }
                    Actor pickup = Actor.spawnPickup(GLLib.P((tileX << 4) + 8), GLLib.P((tileY << 4) + 8), dropType);
                    if (isSwimming()) {
                        pickup.addFlags(512);
                    }
                    pickup.setLayer(getLayer());
                }
            }
        }
    }

    public final boolean hasItemA() {
        return getAttribute(5) > 0;
    }

    public final boolean hasItemB() {
        return getAttribute(6) > 0;
    }

    public final boolean hasItemC() {
        return getAttribute(7) > 0;
    }

    /**
     * Movement bonus from attribute 6, which item 13 sets, passed through GLLib.P.
     */
    public final int getItemBonus() {
        return GLLib.P(getAttribute(6));
    }

    /**
     * Refreshes all 24 weapon entries, giving each a full magazine and reserve plus its old total,
     * then reselects the original weapon unless it was none. An exception ends the pass, leaving
     * the remaining ids as they were and the selection wherever it stopped.
     */
    public final void rebuildSlots() {
        try {
            int oldSlot = slotIndex;
            for (int weapon = 0; weapon <= 23; weapon++) {
                selectSlot(weapon);
                int slot = findSlotIndex(slotIndex);
                int ammo;
                if (slot == -1) {
                    slot = findFreeSlot();
                    ammo = 0;
                } else {
                    ammo = getSlotTotal();
                }
                initSlot(slotIndex, slot);
                if (ammo > 0) {
                    addSlotRemaining(slotIndex, ammo);
                }
            }
            if (oldSlot != -1) {
                selectSlot(oldSlot);
            }
        } catch (Exception ignored) {}
    }

    public final int getGold() {
        return params[24];
    }

    public final int getBonusPoints() {
        return params[25];
    }

    public final boolean isModeA() {
        return weaponMode == 0;
    }

    public final boolean isModeB() {
        return weaponMode == 1;
    }

    public final boolean isModeC() {
        return weaponMode == 2;
    }

    public final int getSlotIndex() {
        return slotIndex;
    }

    public final boolean hasNoSlot() {
        return slotIndex == -1;
    }

    public final boolean isFirstGroup() {
        return slotIndex == 0 || slotIndex == 1 || slotIndex == 2 || slotIndex == 3;
    }

    public final boolean isSecondGroup() {
        return slotIndex == 4 || slotIndex == 5 || slotIndex == 6 || slotIndex == 7;
    }

    public final boolean isThirdGroup() {
        return slotIndex == 8 || slotIndex == 9 || slotIndex == 10 || slotIndex == 11;
    }

    public final boolean isFourthGroup() {
        return slotIndex == 12 || slotIndex == 13 || slotIndex == 14 || slotIndex == 15;
    }

    public final boolean isFifthGroup() {
        return slotIndex == 16 || slotIndex == 17 || slotIndex == 18 || slotIndex == 19;
    }

    public final boolean isFlameState() {
        return state == 39 || state == 40 || state == 41;
    }

    final boolean isMapMode() {
        return state == 66;
    }

    final boolean isInMapMode() {
        return state == 66;
    }

    public final boolean isFlashOn() {
        return params[37] % 2 == 1;
    }

    public final boolean isFlashOnAlt() {
        return params[38] % 2 == 1;
    }

    /**
     * Most scripted, shop, knockback, death and map states make the player immune; both takeDamage
     * and the projectile checks in update use this.
     */
    final boolean isVulnerable() {
        return state != 64 && state != 65 && state != 20 && state != 12 && state != 13 && state != 17 && state != 18
                && state != 19 && state != 24 && !isShopState() && state != 74 && state != 94 && state != 95
                && state != 100 && state != 77 && state != 92 && state != 67 && state != 61 && state != 62
                && state != 69 && state != 70 && state != 81 && state != 82 && state != 83 && state != 90
                && state != 91 && state != 111 && state != 112 && state != 66 && state != 114 && state != 113
                && state != 131 && state != 75 && !cG();
    }

    public final boolean isShopState() {
        return state == 25 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30 || state == 31
                || state == 32 || state == 33;
    }

    public final boolean isChestState() {
        return state == 127 || state == 128 || state == 129 || state == 130 || state == 131;
    }

    public final boolean hasItemOnHand() {
        return heldObject != null;
    }

    final boolean isModeC2() {
        return phase == 2;
    }

    /**
     * Resets per-life state. It restores the map bounds to the whole level and stores the position
     * in params[19] and [20]. It also makes the player free and ready to attack, turns the flash
     * off and clears the return state.
     */
    public final void setFrenzyMode() {
        if (resumeCode == 9999L) {
            tickTimers();
            tickFlashTimers();
        }
        resetBounds();
        params[19] = posX;
        params[20] = posY;
        isFree = true;
        attackReady = true;
        setFlashTimer(0);
        prevState = -1;
    }

    /**
     * Starts a life or level. It clears timers, boosts and the weapon table, then restores the
     * saved weapon, mode and classes. It derives params[1] and [2] from the class tables, and
     * finally spends one each of start items 11, 12, 13 and 10 for their boosts. The table must be
     * cleared to -1 before selectSlot and initSlot run, because findFreeSlot looks for -1 ids.
     */
    public final void initPlayer() {
        Game.hudTimer = 80;
        inputLocked = false;
        setFrenzyMode();
        params[1] = -1;
        boostTimer = 0;
        setBonusBoost(0, 0);
        frenzy = false;
        setOxygenDraining(false);
        // The meter starts full at 96000.
        params[12] = 96000;
        setAttribute(7, 0);
        params[21] = 0;
        params[40] = 0;
        params[26] = 0;
        if (params[26] >= 9) {
            params[26] = 9;
        }
        for (int index = 0; index < 72; index++) {
            slotTable[index] = -1;
        }
        selectSlot(Game.getSavedValue(0));
        if (!Game.player.hasNoSlot()) {
            int found = Game.player.findSlotIndex(Game.player.slotIndex);
            int slot = found == -1 ? Game.player.findFreeSlot() : found;
            Game.player.initSlot(Game.player.slotIndex, slot);
            int savedAmmo = Game.getSavedAmmo();
            if (savedAmmo > 0) {
                Game.player.addSlotRemaining(Game.player.slotIndex, savedAmmo);
            }
        }
        // The idle state is chosen before setWeaponMode, whose mode 0 turns frenzy back on after
        // it was cleared above.
        Game.player.returnToIdle(true);
        setWeaponMode(Game.getSavedValue(1));
        setStartClass(Game.savedStartClass);
        setSecondaryClass(Game.savedSecondaryClass);
        // Without a start class, params[1] is 1 only when a secondary class exists. Otherwise both
        // stats come from the single or dual class table row for startClass.
        if (hasNoStartClass()) {
            if (hasNoSecondaryClass()) {
                params[1] = -1;
            } else {
                params[1] = 1;
            }
            params[2] = 0;
        } else if (hasNoSecondaryClass()) {
            params[1] = GameData.singleClassStats[startClass][0];
            params[2] = GameData.singleClassStats[startClass][1];
        } else {
            params[1] = GameData.dualClassStats[startClass][0];
            params[2] = GameData.dualClassStats[startClass][1];
        }
        // Assigned directly, so no entry animation from setState replaces the one returnToIdle
        // chose.
        state = 2;
        phase = 1;
        readyFlag = true;
        isFree = true;
        retryCount = 3;
        pendingDirection = -1;
        Game.resetSession();
        if (Game.getItemCount(11) > 0) {
            Game.addItem(11, -1);
            // Item 11 gives bonusPercent 100 for the game's boost duration.
            setBonusBoost(100, Game.getDamageBoostDuration());
        }
        if (Game.getItemCount(12) > 0) {
            Game.addItem(12, -1);
            setAttribute(5, 1);
        }
        if (Game.getItemCount(13) > 0) {
            Game.addItem(13, -1);
            setAttribute(6, Game.getSpeedBoostAmount());
        }
        if (Game.getItemCount(10) > 0) {
            Game.addItem(10, -1);
            setAttribute(7, Game.getStatusDuration());
        }
    }

    public final boolean isInputLocked() {
        return inputLocked;
    }

    /**
     * Moves by the current velocity and acceleration, syncs the sprite and terrain samples, then
     * applies state-specific tile rules on working copies and writes them back. State 59 stops at
     * tiles of type 1 or 12 ahead. States 3 and 111 snap to a tile centre and switch to alt idle
     * 58 when needsAltIdle holds. Without a snap, a bumpDirection from bounceOffWalls replaces the
     * velocity with a perpendicular move at normal speed.
     */
    public final void moveAndCollide() {
        int newX = posX;
        int newY = posY;
        int newVelX = velX;
        int newVelY = velY;
        int newAccX = accX;
        int newAccY = accY;
        int terrain = updateCenterTerrain();
        moveBy(newAccX, newAccY, newVelX, newVelY);
        updateScreenPos();
        sprite.setPosition(screenX, screenY);
        updateTerrainSamples();
        boolean snapped = false;
        // This branch is entered for every state except 3 and 111, but only state 59 does anything
        // inside it.
        if (state != 3 && state != 111) {
            if (state == 59) {
                int tileX = (newX >> 8) / 16;
                int tileY = (newY >> 8) / 16;
                int stepX = 0;
                int stepY = 0;
                if (newVelX > 0) {
                    stepX = 1;
                } else if (newVelX < 0) {
                    stepX = -1;
                }
                if (newVelY > 0) {
                    stepY = 1;
                } else if (newVelY < 0) {
                    stepY = -1;
                }
                // Axes whose leading samples are blocked stop.
                if (velX > 0 && !isDirectionClear(2) || velX < 0 && !isDirectionClear(0)) {
                    newVelX = 0;
                    newAccX = 0;
                }
                if (velY > 0 && isBlocked(terrainSamples[3]) || velY < 0 && isBlocked(terrainSamples[1])) {
                    newVelY = 0;
                    newAccY = 0;
                }
                // The tile one step ahead is tested for type 1 or 12; either one snaps the player
                // to the centre of the current tile.
                if (Game.getTileType(tileX + stepX, tileY + stepY) == 1
                        || Game.getTileType(stepX + tileX, stepY + tileY) == 12) {
                    // Tile centre in fixed point: (tile << 4) + 8 pixels, then shifted by 8, since
                    // the shift binds after the addition. Tile 3 gives 56 pixels, or 14336.
                    newX = (tileX << 4) + 8 << 8;
                    newY = (tileY << 4) + 8 << 8;
                    // Moving into an edge along its own direction ends the move in idle 2; moving
                    // across along the other axis enters state 60 with params[9] set to -1.
                    if (!Actor.isEdgeUp(terrain) && !Actor.isEdgeDown(terrain)) {
                        if (Actor.isEdgeLeft(terrain) || Actor.isEdgeRight(terrain)) {
                            if (newVelX < 0 && Actor.isEdgeLeft(terrain)) {
                                newVelY = 0;
                                playAnimation(-1, 1);
                                state = 2;
                                newVelX = 0;
                                newAccX = 0;
                                newAccY = 0;
                            } else if (newVelX > 0 && Actor.isEdgeRight(terrain)) {
                                newVelY = 0;
                                playAnimation(-1, 1);
                                state = 2;
                                newVelX = 0;
                                newAccX = 0;
                                newAccY = 0;
                            } else if (newVelY != 0) {
                                newVelX = 0;
                                newVelY = 0;
                                newAccX = 0;
                                newAccY = 0;
                                state = 60;
                                params[9] = -1;
                            }
                        }
                    } else if (newVelY < 0 && Actor.isEdgeUp(terrain)) {
                        newVelY = 0;
                        playAnimation(-1, 1);
                        state = 2;
                        newVelX = 0;
                        newAccX = 0;
                        newAccY = 0;
                    } else if (newVelY > 0 && Actor.isEdgeDown(terrain)) {
                        newVelY = 0;
                        playAnimation(-1, 1);
                        state = 2;
                        newVelX = 0;
                        newAccX = 0;
                        newAccY = 0;
                    } else if (newVelX != 0) {
                        newVelY = 0;
                        state = 60;
                        params[9] = -1;
                        newVelX = 0;
                        newAccX = 0;
                        newAccY = 0;
                    }
                }
            }
        } else if (needsAltIdle()) {
            int tileX = (posX >> 8) / 16;
            int tileY = (posY >> 8) / 16;
            // Which axes snap depends on the edge flags in sample 8 and on the facing. A left or
            // right edge while facing 2 or 6 snaps X only, an up or down edge while facing 0 or 4
            // snaps Y only, and otherwise both snap.
            if (!Actor.isEdgeLeft(terrainSamples[8]) && !Actor.isEdgeRight(terrainSamples[8])
                    || params[35] != 6 && params[35] != 2) {
                if (!Actor.isEdgeUp(terrainSamples[8]) && !Actor.isEdgeDown(terrainSamples[8])
                        || params[35] != 0 && params[35] != 4) {
                    newX = (tileX << 4) + 8 << 8;
                    newY = (tileY << 4) + 8 << 8;
                } else {
                    newY = (tileY << 4) + 8 << 8;
                }
            } else {
                newX = (tileX << 4) + 8 << 8;
            }
            setState(58);
            newAccY = 0;
            snapped = true;
            newAccX = 0;
            newVelY = 0;
            newVelX = 0;
        }
        // A nudge moves along the other axis at full move speed, and the velocity from this frame
        // is dropped.
        if (!snapped) {
            if (bumpDirection == 1) {
                newVelY = -computeMoveSpeedY();
                newVelX = 0;
            } else if (bumpDirection == 2) {
                newVelY = computeMoveSpeedY();
                newVelX = 0;
            } else if (bumpDirection == 3) {
                newVelX = -computeMoveSpeedX();
                newVelY = 0;
            } else if (bumpDirection == 4) {
                newVelX = computeMoveSpeedX();
                newVelY = 0;
            }
        }
        velX = newVelX;
        accX = newAccX;
        velY = newVelY;
        accY = newAccY;
        posX = newX;
        posY = newY;
    }

    // Stops movement against walls and, where a corner is close, picks a sideways nudge
    final void bounceOffWalls() {
        // Starts fresh on every call, so any nudge has to be found again each frame.
        bumpDirection = 0;
        updateBounds(1);
        int nextX = posX;
        int nextY = posY;
        int left = bounds[0];
        int right = bounds[2];
        int top = bounds[1];
        int bottom = bounds[3];
        int pixelX = nextX >> 8;
        int pixelY = nextY >> 8;
        int leftPx = left >> 8;
        int rightPx = right >> 8;
        int topPx = top >> 8;
        int bottomPx = bottom >> 8;
        boolean hitX;
        boolean hitY;
        // With a real box, the leading edge one frame ahead is compared with mapBounds in pixels;
        // a zero-width box just uses the next centre position.
        if (bounds[0] != bounds[2]) {
            if (velX != 0) {
                if (velX > 0) {
                    nextX = bounds[2] + velX + accX;
                    hitX = nextX >> 8 >= mapBounds[2];
                } else {
                    nextX = bounds[0] + velX + accX;
                    hitX = nextX >> 8 <= mapBounds[0];
                }
            } else {
                hitX = false;
            }
            if (velY != 0) {
                if (velY > 0) {
                    nextY = bounds[3] + velY + accY;
                    hitY = nextY >> 8 >= mapBounds[3];
                } else {
                    nextY = bounds[1] + velY + accY;
                    hitY = nextY >> 8 <= mapBounds[1];
                }
            } else {
                hitY = false;
            }
        } else {
            nextX += velX + accX;
            nextY += velY + accY;
            hitY = false;
            hitX = false;
        }
        // An obstacle rectangle blocks an axis when the predicted edge falls inside it at either
        // corner of the other axis.
        for (int index = 0; index < Game.obstacleCount; index++) {
            int[] box = Game.obstacles[index];
            if (Game.contains(nextX, bounds[1], box) || Game.contains(nextX, bounds[3], box)) {
                hitX = true;
            }
            if (Game.contains(bounds[0], nextY, box) || Game.contains(bounds[2], nextY, box)) {
                hitY = true;
            }
        }
        int nextPxX = nextX >> 8;
        int nextPxY = nextY >> 8;
        // Tiles at the two predicted corners decide a horizontal block, and three points, both
        // corners and the middle, decide a vertical one. For the middle, (right + left) >> 9
        // averages the edges and drops the fixed-point fraction in one shift.
        int tileTop = Game.getTileAt(nextPxX, bounds[1] >> 8);
        boolean blockedTop = hitX || isBlocked(tileTop);
        int tileBottom = Game.getTileAt(nextPxX, bounds[3] >> 8);
        boolean blockedX = blockedTop || isBlocked(tileBottom);
        int tileLeft = Game.getTileAt(bounds[0] >> 8, nextPxY);
        boolean blockedLeft = hitY || isBlocked(tileLeft);
        int tileRight = Game.getTileAt(bounds[2] >> 8, nextPxY);
        boolean blockedRight = blockedLeft || isBlocked(tileRight);
        int tileMiddle = Game.getTileAt(bounds[2] + bounds[0] >> 9, nextPxY);
        boolean blockedY = blockedRight || isBlocked(tileMiddle);
        if (blockedX || blockedY) {
            int moveX = velX;
            int moveY = velY;
            // A purely horizontal move into a wall searches up to nine 8-pixel steps (72 pixels)
            // above and below for a gap in the next column. Upward wins when both are found at the
            // same step, and the search stops once both sides are walled off. A gap sets
            // bumpDirection 1 or 2; otherwise the X velocity stops. Diagonal moves just lose the X
            // component.
            if (blockedX && moveX != 0) {
                if (moveY == 0) {
                    // On land both searches start from the centre row; when swimming they start
                    // from the box's top and bottom edges.
                    if (!isSwimState()) {
                        topPx = pixelY;
                    } else {
                        pixelY = bottomPx;
                    }
                    boolean upClear = true;
                    boolean slideUp = false;
                    boolean downClear = true;
                    boolean slideDown = false;
                    for (int step = 1; step < 10; step++) {
                        int tileAbove = Game.getTileAt(pixelX, topPx - (step << 3));
                        if (upClear && isBlocked(tileAbove)) {
                            upClear = false;
                        }
                        int tileAboveNext = Game.getTileAt(nextPxX, topPx - (step << 3));
                        if (upClear && !isBlocked(tileAboveNext)) {
                            slideUp = true;
                        }
                        int tileBelow = Game.getTileAt(pixelX, (step << 3) + pixelY);
                        if (downClear && isBlocked(tileBelow)) {
                            downClear = false;
                        }
                        int tileBelowNext = Game.getTileAt(nextPxX, (step << 3) + pixelY);
                        if (downClear && !slideUp && !isBlocked(tileBelowNext)) {
                            slideDown = true;
                        }
                        if (slideUp || slideDown || !upClear && !downClear) {
                            break;
                        }
                    }
                    if (slideUp) {
                        bumpDirection = 1;
                    } else if (slideDown) {
                        bumpDirection = 2;
                    } else {
                        clearVelocityX();
                    }
                } else {
                    clearVelocityX();
                }
            } else if (blockedY && moveY != 0) {
                // Vertical counterpart: a sideways search for a gap in the next row, with left
                // winning. With empty hands on land both searches start from the centre column;
                // otherwise from the box's left and right edges.
                if (moveX == 0) {
                    if (!hasItemOnHand() && !isSwimState()) {
                        leftPx = pixelX;
                    } else {
                        pixelX = rightPx;
                    }
                    boolean leftClear = true;
                    boolean slideLeft = false;
                    boolean rightClear = true;
                    boolean slideRight = false;
                    for (int step = 1; step < 10; step++) {
                        int tileLeftSide = Game.getTileAt(leftPx - (step << 3), pixelY);
                        if (leftClear && isBlocked(tileLeftSide)) {
                            leftClear = false;
                        }
                        int tileLeftNext = Game.getTileAt(leftPx - (step << 3), nextPxY);
                        if (leftClear && !isBlocked(tileLeftNext)) {
                            slideLeft = true;
                        }
                        int tileRightSide = Game.getTileAt((step << 3) + pixelX, pixelY);
                        if (rightClear && isBlocked(tileRightSide)) {
                            rightClear = false;
                        }
                        int tileRightNext = Game.getTileAt((step << 3) + pixelX, nextPxY);
                        if (rightClear && !slideLeft && !isBlocked(tileRightNext)) {
                            slideRight = true;
                        }
                        if (slideLeft || slideRight || !leftClear && !rightClear) {
                            break;
                        }
                    }
                    if (slideLeft) {
                        bumpDirection = 3;
                    } else if (slideRight) {
                        bumpDirection = 4;
                    } else {
                        clearVelocityY();
                    }
                } else {
                    clearVelocityY();
                }
            }
            // Blocked on both axes stops the player completely.
            if (blockedX && blockedY) {
                clearVelocity();
                bumpDirection = 0;
            }
            if (!keepDirection) {
                if (blockedX) {
                    velX = 0;
                }
                if (blockedY) {
                    velY = 0;
                }
                bumpDirection = 0;
            }
        }
    }

    public final boolean isSwimState() {
        return state == 51 || state == 52 || state == 53 || state == 54;
    }

    public final boolean isClimbState() {
        return state == 15 || state == 14 || state == 16;
    }

    final boolean canGoIdle() {
        return state != 17 && state != 18 && state != 92;
    }

    public final boolean isAttackStateA() {
        return state == 46 || state == 47 || state == 48;
    }

    public final boolean isEnergyFull() {
        return params[16] >= getMaxEnergy();
    }

    public final int getEnergy() {
        return params[16];
    }

    public final boolean isAttackStateB() {
        return state == 42 || state == 43 || state == 44;
    }

    public final boolean isEnergyFullB() {
        return params[14] >= getMaxEnergy();
    }

    public final int getEnergyB() {
        return params[14];
    }

    /**
     * Does the entry work for newState (animation, velocity, effects) and stores it only at the
     * end, so inside the switch state still holds the previous state; cases 72 and 74 rely on
     * that.
     */
    public final void setState(int newState) {
        // Leaving the rope or hang states while the soft keys are in mode -5 restores them.
        if ((isRopeState() || isHangState()) && newState != 120 && newState != 118 && newState != 119
                && newState != 121 && Game.softKeyMode == -5) {
            Game.setSoftKeys(-4, -2, false);
        }
        switch (newState) {
            case 1:
            case 2:
                if (hasNoSlot()) {
                    playAnimation(3, -1);
                } else if (isFirstGroup()) {
                    playAnimation(8, -1);
                } else if (isSecondGroup()) {
                    playAnimation(13, -1);
                } else if (isThirdGroup()) {
                    playAnimation(277, -1);
                } else if (isFourthGroup()) {
                    playAnimation(317, -1);
                } else if (isFifthGroup()) {
                    playAnimation(352, -1);
                } else if (isSixthGroup()) {
                    playAnimation(393, -1);
                }
                clearVelocity();
                break;
            case 3:
                playWalkAnim();
                break;
            case 4:
                playAnimation(183, 1);
                break;
            case 5:
                Game.playSound(47);
                clearVelocity();
                playAnimation(203, 1);
                // A dash starts at 1024 per axis along the facing and moves at once, after a wall
                // check.
                switch (params[35]) {
                    case 0:
                        velY = -1024;
                        break;
                    case 1:
                        velX = 1024;
                        velY = -1024;
                        break;
                    case 2:
                        velX = 1024;
                        break;
                    case 3:
                        velX = 1024;
                        velY = 1024;
                        break;
                    case 4:
                        velY = 1024;
                        break;
                    case 5:
                        velX = -1024;
                        velY = 1024;
                        break;
                    case 6:
                        velX = -1024;
                        break;
                    case 7:
                        velX = -1024;
                        velY = -1024;
                        break;
                    default:
                        break;
                }
                bounceOffWalls();
                moveAndCollide();
                break;
            case 6:
                playAimAnim();
                break;
            case 7:
                animTimer = 0;
                if (aimTarget != null) {
                    faceTarget(aimTarget);
                    enterAttackAnim();
                }
                break;
            case 8:
                playAnimation(522, -1);
                clearVelocity();
                break;
            case 9:
                setDirectionNoSync(0);
                playAnimation(523, -1);
                break;
            case 10:
                playAnimation(525, 1);
                clearVelocity();
                break;
            case 12:
                playAnimation(211, -1);
                clearVelocity();
                break;
            case 14:
                playClimbAnim();
                animTimer = 0;
                break;
            case 15:
                setAnim(546, -1);
                clearVelocity();
                Game.eventFlag = 0;
                break;
            case 16:
                setAnim(540, 1);
                clearVelocity();
                break;
            case 17:
                playAnimation(118, -1);
                clearVelocity();
                break;
            case 18:
                playAnimation(133, 1);
                clearVelocity();
                break;
            case 19:
                playAnimation(327, 1);
                clearVelocity();
                break;
            case 20:
                playAnimation(332, 1);
                break;
            case 21:
                clearVelocity();
                playAnimation(450, 1);
                Game.playSound(22);
                break;
            case 22:
                playAnimation(453, -1);
                break;
            case 23:
                clearVelocity();
                playAnimation(456, 1);
                Game.playSound(22);
                break;
            case 24:
                {
                    // Fall: searches down for ground (tile 1 or 12) and sets a constant velocity
                    // so the drop spans the animation; 20480 down over 20 frames is 1024 per
                    // frame. A drop of fallLimit or more zeroes health and marks the fall as fatal
                    // for the landing.
                    playAnimation(327, 1);
                    clearVelocity();
                    int duration = getAnimLength();
                    int tileX = GLLib.Q(posX) / 16;
                    int tileY = GLLib.Q(posY) / 16;
                    int tile;
                    do {
                        tileY++;
                        tile = Game.getTileType(tileX, tileY);
                    } while (tile != 1 && tile != 12);
                    int groundY = GLLib.P((tileY << 4) + 8);
                    velY = (groundY - posY) / duration;
                    if (groundY - posY >= fallLimit) {
                        fellTooFar = true;
                        params[4] = 0;
                        // This break leaves fellTooFar true for the landing check in update.
                        break;
                    }
                    fellTooFar = false;
                    break;
                }
            case 25:
                playAnimation(465, 1);
                clearVelocity();
                break;
            case 26:
                playAnimation(468, 1);
                // The animation must already be playing before planJump runs, because planJump
                // reads its length.
                planJump(6);
                break;
            case 27:
                playAnimation(471, 1);
                break;
            case 28:
                playAnimation(474, 1);
                clearVelocity();
                break;
            case 29:
                playAnimation(477, 1);
                planJump(7);
                break;
            case 30:
                playAnimation(480, 1);
                break;
            case 31:
                playAnimation(474, 1);
                clearVelocity();
                break;
            case 32:
                playAnimation(477, 1);
                planJump(8);
                break;
            case 33:
                playAnimation(480, 1);
                break;
            case 34:
                playAnimation(498, 1);
                break;
            case 35:
                playAnimation(544, 1);
                break;
            case 36:
                playAnimation(513, 1);
                break;
            case 39:
                playAnimation(287, 1);
                spawnFlame();
                break;
            case 40:
                playAnimation(292, 1);
                updateFlame();
                break;
            case 41:
                {
                    playAnimation(297, 1);
                    // Expects the flame effect from states 39 and 40 to still exist.
                    int anim = weaponEffect.resolveAnim(10, 0, params[35]);
                    weaponEffect.setAnim(anim, 1);
                    break;
                }
            case 42:
                playAnimation(504, 1);
                Game.playSound(39);
                break;
            case 43:
                playAnimation(507, 1);
                break;
            case 44:
                playAnimation(510, 1);
                break;
            case 45:
                if (isFirstGroup()) {
                    playAnimation(262, 1);
                    break;
                }
                if (isSecondGroup()) {
                    playAnimation(267, 1);
                    break;
                }
                if (isThirdGroup()) {
                    playAnimation(272, 1);
                    break;
                }
                if (isFifthGroup()) {
                    playAnimation(347, 1);
                }
                break;
            case 46:
                handleRollState(46);
                lunge();
                // Entering steps 46 and 47 resets comboStep to 3, so only a new press after entry
                // can chain; step 48 ends the chain.
                comboStep = 3;
                Game.playSound(16);
                break;
            case 47:
                handleRollState(47);
                lunge();
                comboStep = 3;
                Game.playSound(16);
                break;
            case 48:
                handleRollState(48);
                Game.playSound(16);
                break;
            case 49:
                if (hasNoSlot()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isFirstGroup()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isSecondGroup()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isThirdGroup()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isFourthGroup()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isFifthGroup()) {
                    playAnimation(501, 1);
                    break;
                }
                if (isSixthGroup()) {
                    playAnimation(501, 1);
                }
                break;
            case 51:
                clearVelocity();
                applyMoveInput(492, -1);
                break;
            case 52:
                applyMoveInput(495, -1);
                break;
            case 53:
                clearVelocity();
                break;
            case 54:
                playAnimation(492, 1);
                break;
            case 55:
                playAnimation(-1, -1);
                break;
            case 56:
                playAnimation(-1, 1);
                break;
            case 57:
                playAnimation(-1, -1);
                break;
            case 58:
                {
                    updateCenterTerrain();
                    playAnimation(-1, -1);
                    break;
                }
            case 59:
                playAnimation(-1, -1);
                break;
            case 63:
                // 63 clears velocity, then falls through to 64's shared hit animation, while 64
                // keeps its push velocity.
                clearVelocity();
            case 64:
                if (hasNoSlot()) {
                    playAnimation(88, 1);
                } else if (isFirstGroup()) {
                    playAnimation(88, 1);
                } else if (isSecondGroup()) {
                    playAnimation(88, 1);
                } else if (isThirdGroup()) {
                    playAnimation(88, 1);
                } else if (isFourthGroup()) {
                    playAnimation(88, 1);
                } else if (isFifthGroup()) {
                    playAnimation(88, 1);
                } else if (isSixthGroup()) {
                    playAnimation(88, 1);
                }
                break;
            case 65:
                playAnimation(327, 1);
                break;
            case 67:
                playAnimation(-1, -1);
                Game.eventFlag = 0;
                break;
            case 72:
                {
                    clearVelocity();
                    updateCenterTerrain();
                    // state is still the previous one here, so coming from 125 always uses the
                    // weapon reload animations.
                    if (needsAltIdle() && state != 125) {
                        animFrame = 5120;
                        playAnimation(-1, 1);
                        break;
                    }
                    animFrame = 12800;
                    if (isFirstGroup()) {
                        playAnimation(168, -1);
                        break;
                    }
                    if (isSecondGroup()) {
                        playAnimation(173, -1);
                        break;
                    }
                    if (isThirdGroup()) {
                        playAnimation(173, -1);
                        break;
                    }
                    if (isFifthGroup()) {
                        playAnimation(377, -1);
                    }
                    break;
                }
            case 73:
                playRunFireAnim();
                break;
            case 74:
                playAnimation(158, 1);
                // state still holds the state before death here.
                prevState = state;
                params[4] = 0;
                break;
            case 75:
                clearVelocity();
                if (isSwimState()) {
                    applyMoveInput(492, -1);
                    break;
                }
                playAnimation(3, -1);
                break;
            case 76:
                // pathTarget must be set before entering state 76.
                setDirection(Actor.dirFromAngle(GLLib.B(pathTarget.x - posX, pathTarget.y - posY)));
                playAnimation(58, -1);
                break;
            case 81:
                clearVelocity();
                addFlags(512);
                playAnimation(-1, 1);
                break;
            case 82:
                clearVelocity();
                addFlags(512);
                playAnimation(-1, 1);
                break;
            case 83:
                clearVelocity();
                addFlags(512);
                playAnimation(-1, 1);
                break;
            case 86:
                clearVelocity();
                break;
            case 89:
                playAnimation(-1, -1);
                break;
            case 90:
                clearVelocity();
                playAnimation(-1, 1);
                break;
            case 91:
                clearVelocity();
                playAnimation(-1, 1);
                break;
            case 92:
                clearVelocity();
                playAnimation(188, 1);
                break;
            case 107:
                clearVelocity();
                playAnimation(-1, 1);
                break;
            case 108:
                clearVelocity();
                playAnimation(-1, 1);
                break;
            case 109:
                clearVelocity();
                playAnimation(-1, 1);
                break;
            case 117:
                Game.openMenu(11);
                break;
            case 118:
                playAnimation(-1, 1);
                break;
            case 119:
                playAnimation(-1, 1);
                break;
            case 120:
                playAnimation(-1, -1);
                break;
            case 127:
                playAnimation(237, 1);
                break;
            case 128:
                playAnimation(242, -1);
                clearVelocity();
                Game.eventFlag = 0;
                break;
            case 129:
                playAnimation(252, 1);
                break;
            case 130:
                params[4] = 0;
                playAnimation(247, 1);
                break;
            case 131:
                playAnimation(257, 1);
                Game.eventFlag = 1;
                break;
            default:
                break;
        }
        // Stored last, after all the entry work.
        state = newState;
    }

    /**
     * One frame of player logic. Sprites animate whenever shouldAnimate allows. The rest runs only
     * while no blocking event is active, or in map mode, and the gameplay part only when not
     * frozen (unless updatesWhenPaused) and not paused. Gameplay order is: facing reset, reloads,
     * projectile hits, HUD, targeting, postMove, meters, healing, oxygen, gauges, automatic
     * potions, the per-state switch, then finishUpdate.
     */
    @Override
    public final void update(boolean frozen) {
        updateTimers();
        tickTimers();
        updateState();
        lastY = posY;
        tickFlashTimers();
        if (shouldAnimate()) {
            if (sprite != null) {
                sprite.advance(Game.frameDelta);
            }
            if (altSprite != null) {
                altSprite.advance(Game.frameDelta);
            }
            if (effectSprite != null) {
                effectSprite.advance(Game.frameDelta);
            }
            if (auxSprite != null) {
                auxSprite.advance(Game.frameDelta);
            }
            if (pickupEffectA != null) {
                pickupEffectA.advance(Game.frameDelta);
            }
            if (pickupEffectB != null) {
                pickupEffectB.advance(Game.frameDelta);
            }
        }
        if (Game.activeEvent == null || !Game.activeEvent.isBlocking() || isMapMode()) {
            if (effect != null) {
                effect.update();
                if (!effect.isActive()) {
                    effect = null;
                }
            }
            // Movement keys are cleared while readyFlag is false, so the states reading them see
            // nothing.
            if (!readyFlag) {
                Game.clearKey(16010);
            }
            // Both timers fall by one per frame and stop at zero.
            if (--stunTimer <= 0) {
                stunTimer = 0;
            }
            if (--hurtTimer <= 0) {
                hurtTimer = 0;
            }
            if ((!frozen || updatesWhenPaused()) && !Game.paused) {
                params[36] = -1;
                // Groups 4 and 6 use gauges instead of magazines and skip reloading.
                if (!hasNoSlot() && !isSixthGroup() && !isFourthGroup()) {
                    boolean autoReload;
                    // A quiet reload needs idle or aim with no target, reserve left and a magazine
                    // below full, and then 32 such frames in a row.
                    if (state != 2 && state != 6 || aimTarget != null || getSlotRemaining() <= 0
                            || getSlotStock() >= getSlotFieldA()) {
                        autoReload = false;
                    } else {
                        autoReload = true;
                    }
                    // An empty magazine with reserve left reloads at once in most states.
                    boolean emptyReload = state != 0 && state != 72 && state != 73 && state != 38 && state != 74
                            && state != 24 && !isClimbState() && state != 127 && state != 128 && state != 130
                            && state != 131 && state != 17 && state != 18 && state != 12 && state != 13 && state != 5
                            && state != 34 && getSlotRemaining() > 0 && getSlotStock() <= 0;
                    if (autoReload) {
                        autoReload = ++idleCounter >= 32;
                    } else {
                        idleCounter = 0;
                    }
                    if (autoReload || emptyReload) {
                        Game.playSound(32);
                        // Where the state allows, the player stops and enters reload state 72,
                        // remembering which idle to return to, and params[32] counts down from
                        // field C. In the excluded states the ammo moves instantly.
                        if (state != 125 && state != 127 && state != 128 && state != 129 && state != 131 && state != 8
                                && state != 9 && state != 11 && state != 64 && state != 65) {
                            velX = 0;
                            velY = 0;
                            if (state == 125) {
                                prevState = 125;
                            } else if (state == 58) {
                                prevState = 58;
                            } else {
                                prevState = 2;
                            }
                            setState(72);
                            params[32] = getSlotFieldC();
                        } else {
                            reload();
                        }
                    }
                }
                if (isVulnerable()) {
                    for (int index = 0; index < Game.projectileCount; index++) {
                        Actor shot = Game.projectiles[index];
                        // Only the listed projectile types hurt the player, and type 7 is ignored
                        // in shop states and while dashing. A projectile already in state 2 is
                        // spent.
                        if (shot != null && shot.state != 2 && (shot.params[0] == 8 || shot.params[0] == 5
                                || shot.params[0] == 16 || shot.params[0] == 9 || shot.params[0] == 11
                                || shot.params[0] == 20 || shot.params[0] == 21 || shot.params[0] == 22
                                || shot.params[0] == 23 || shot.params[0] == 7 || shot.params[0] == 29)
                                && (shot.params[0] != 7 || !isShopState() && state != 5)) {
                            // Types 29 and 7 rebuild their own box and test it against bodyBox,
                            // recording where the player was hit in params[5] and [6]; the rest
                            // test damageBox.
                            if (shot.params[0] != 29 && shot.params[0] != 7) {
                                if (Game.overlaps(shot, damageBox)) {
                                    takeDamage(shot, Actor.projectileDamage(shot.params[0]), 0);
                                    shot.state = 2;
                                }
                            } else {
                                shot.damageBox = Game.resetBox(shot.damageBox);
                                shot.updateBounds(0);
                                if (Game.intersects(shot.damageBox, bodyBox)) {
                                    takeDamage(shot, Actor.projectileDamage(shot.params[0]), 0);
                                    shot.params[5] = Game.player.posX;
                                    shot.params[6] = Game.player.posY;
                                    shot.state = 2;
                                }
                            }
                        }
                    }
                }
                if ((state != 2 || state == 2 && isActionAllowed(-1)) && state != 6 && state != 9 && state != 7
                        && state != 38 && state != 11 && state != 63 && state != 58 && !isTransitionState()) {
                    Game.refreshHud();
                }
                if (state != 120) {
                    // Targeting runs in map mode, or when the state, ammo and weapon allow
                    // shooting; otherwise the target is dropped wherever canGoIdle allows.
                    if (isMapMode() || !(state == 0 || state == 12 || state == 13 || state == 5 || state == 17
                            || state == 18 || state == 35 || state == 36 || state == 92 || state == 25 || state == 26
                            || state == 27 || state == 28 || state == 29 || state == 30 || state == 31 || state == 32
                            || state == 33 || state == 20 || state == 70 || state == 62 || state == 67 || state == 104
                            || state == 78 || state == 79 || state == 80 || state == 113 || state == 114
                            || state == 115 || state == 111 || state == 112 || state == 122 || state == 127
                            || state == 130 || state == 131 || isTransitionState() || getSlotTotal() <= 0
                            || isSwimState() || isClimbState() || hasNoSlot() || isFourthGroup() || isSixthGroup())) {
                        if (aimTarget != null && !aimTarget.isInPhase(0) || aimTarget == null || !canTarget(aimTarget)) {
                            lockedTarget = -1;
                        }
                        if (lockedTarget != -1) {
                            aimAngle = angleTo(aimTarget, 0, 0);
                        } else {
                            Actor previousTarget = null;
                            if (aimTarget != null) {
                                previousTarget = aimTarget;
                            } else {
                                Game.refreshHud();
                            }
                            if (!isReadyToFire() || aimTarget != null && (!aimTarget.isInPhase(0) || !canTarget(aimTarget))) {
                                aimTarget = null;
                            }
                            // Search radius: 256, 112 for group 3, 80 in map mode.
                            int range = 256;
                            if (isThirdGroup()) {
                                range = 112;
                            }
                            if (isMapMode()) {
                                range = 80;
                            }
                            for (int index = 0; index < Game.enemyCount; index++) {
                                Actor enemy = Game.enemies[index];
                                if (enemy != null && canTarget(enemy)) {
                                    int originX = posX;
                                    int originY = posY;
                                    if (isMapMode()) {
                                        originX = Game.cameraX + 200 << 8;
                                        originY = Game.cameraY + 120 << 8;
                                    }
                                    int distance = Game.distance(enemy.posX, enemy.posY, originX, originY);
                                    if (distance > range) {
                                        distance = -1;
                                    } else {
                                        int maxAngle = GLLib.R(180);
                                        candidateAngle = angleTo(enemy, 0, 0);
                                        if (!isMapMode() && GLLib.B(GLLib.W(0), GLLib.W(0)) > maxAngle) {
                                            distance = -1;
                                        }
                                    }
                                    // When isReadyToFire holds and the current target is still
                                    // valid, no other enemy replaces it. Otherwise an in-range
                                    // enemy takes over and the radius shrinks to its distance, so
                                    // later picks can only be as near or nearer.
                                    if (distance != -1 && (!isReadyToFire() || aimTarget == null || !canTarget(aimTarget))) {
                                        aimTarget = enemy;
                                        aimAngle = candidateAngle;
                                        range = distance;
                                    }
                                    // The current target's angle is refreshed on every frame it is
                                    // examined.
                                    if (aimTarget == enemy) {
                                        aimAngle = candidateAngle;
                                    }
                                }
                            }
                            if (aimTarget != null && previousTarget != aimTarget) {
                                Game.refreshHud();
                            }
                        }
                    } else if (canGoIdle()) {
                        // Grab and throw states 17, 18 and 92 keep their target.
                        aimTarget = null;
                    }
                }
                postMove();
                // A corner nudge survives the frame only in walk and strafe states.
                if (state != 3 && state != 7) {
                    bumpDirection = 0;
                }
                // While frenzy is on, the meter grows 100 per frame, or 200 while firing at a
                // target; going from 0 to the 32000 special threshold takes 320 frames at 100.
                if (frenzy && params[12] < 96000) {
                    if (state == 38 && aimTarget != null) {
                        addMeter(200);
                    } else {
                        addMeter(100);
                    }
                }
                if (state != 74 && params[4] != 0) {
                    // lowHealth means at most one fifth of max health: 40 or less out of 200.
                    if (params[4] <= params[3] / 5) {
                        lowHealth = true;
                    } else {
                        lowHealth = false;
                    }
                    // When GLLib.wV is a multiple of 16, class 4 adds its regen to the heal pool
                    // and the per-frame amount becomes the whole pool, so it lands in one step.
                    if (params[4] < params[3] && GLLib.wV % 16 == 0) {
                        int[] stats = params;
                        int pending = stats[27];
                        int regen = 0;
                        if (Game.player.startClass == 4) {
                            regen = Game.getClassFourRegen();
                        }
                        if (regen > 0 && params[4] + regen >= params[3]) {
                            Game.playSound(19);
                        }
                        stats[27] = pending + regen;
                        params[28] = params[27];
                    }
                    // Pending healing moves into health at params[28] per frame, capped at max;
                    // the pool is cleared when health is full or the pool has gone negative.
                    if (params[27] > 0) {
                        params[27] -= params[28];
                        params[4] += params[28];
                        if (params[4] >= params[3]) {
                            params[4] = params[3];
                        }
                        if (params[4] == params[3] || params[27] < 0) {
                            params[27] = 0;
                        }
                    }
                }
                // Oxygen falls by one per frame, 720 frames from full. Once it is empty, each
                // frame costs 10 health unless invincible, and reaching zero starts death 74.
                if (oxygenDraining && state != 74) {
                    addOxygen(-1);
                    if (GLLib.wV % 10 == 0) {
                        Game.flashOxygenWarning();
                    }
                    if (params[13] <= 0) {
                        if (!Game.cheatInvincible) {
                            params[4] -= 10;
                        }
                        if (params[4] <= 0) {
                            setState(74);
                            Game.playSound(20);
                        }
                    }
                }
                // Gauge countdowns: once params[15] or params[17] is negative, the gauge changes
                // every frame. Group 4 fills by 2 in state 43 and drains by 1 otherwise; group 6
                // fills by 2 during combo states and drains by the weapon's drain otherwise.
                if (isFourthGroup() && --params[15] < 0) {
                    if (state == 43) {
                        addDashEnergy(2);
                    } else {
                        addDashEnergy(-1);
                    }
                }
                if (isSixthGroup() && --params[17] < 0) {
                    if (isAttackStateA()) {
                        addStamina(2);
                    } else {
                        addStamina(-Game.getWeaponDrain(Game.getWeaponEntry(slotIndex)));
                    }
                }
                // At a quarter of max health or less, one healing item 0 to 3 is used
                // automatically, lowest id first, and item 3 also grants invincibility. With max
                // 200, a 30 percent potion at 50 health gives 110.
                if (params[4] != 0 && params[4] <= params[3] / 4) {
                    int count = 0;
                    for (int item = 0; item <= 3; item++) {
                        count += Game.getItemCount(item);
                    }
                    if (count != 0) {
                        boolean used = true;
                        if (Game.getItemCount(0) > 0) {
                            Game.addItem(0, -1);
                            int heal = params[3] * Game.getPotionHealSmall() / 100;
                            int[] stats = params;
                            stats[4] = heal + stats[4];
                        } else if (Game.getItemCount(1) > 0) {
                            Game.addItem(1, -1);
                            int heal = params[3] * Game.getPotionHealMedium() / 100;
                            int[] stats = params;
                            stats[4] = heal + stats[4];
                        } else if (Game.getItemCount(2) > 0) {
                            Game.addItem(2, -1);
                            int heal = params[3] * Game.getPotionHealLarge() / 100;
                            int[] stats = params;
                            stats[4] = heal + stats[4];
                        } else if (Game.getItemCount(3) > 0) {
                            Game.addItem(3, -1);
                            int heal = params[3] * Game.getElixirHeal() / 100;
                            int[] stats = params;
                            stats[4] = heal + stats[4];
                            setRecoverTimer(Game.getElixirInvincibility());
                        } else {
                            used = false;
                        }
                        if (params[4] >= params[3]) {
                            params[4] = params[3];
                        }
                        if (used) {
                            Game.playSound(19);
                            if (pickupEffectA == null) {
                                pickupEffectA = new Sprite(Game.spriteSheets[4], 0, 0);
                            }
                            pickupEffectA.setAnimation(81, 1);
                            if (pickupEffectB == null) {
                                pickupEffectB = new Sprite(Game.spriteSheets[4], 0, 0);
                            }
                            pickupEffectB.setAnimation(80, 1);
                        }
                    }
                }
                lastY = 0;
                switch (state) {
                    case 0:
                        initPlayer();
                        break;
                    case 2:
                    case 8:
                        {
                            animFrame = 12800;
                            boolean fireHeld = isFireHeld();
                            // Group 6, or a weapon with no ammo left, needs a fresh press of the
                            // action key; other weapons fire while fire is held.
                            if (isSixthGroup() || getSlotTotal() <= 0 && !hasNoSlot() ? isActionHeld() : fireHeld) {
                                // A locked target takes the finisher instead of a shot; with no
                                // weapon the press does nothing.
                                if (lockTarget != null) {
                                    setState(49);
                                } else if (!hasNoSlot()) {
                                    Game.clearKey(16416);
                                    if (state == 8) {
                                        setState(9);
                                    } else {
                                        tryStartAttack(state);
                                    }
                                }
                            } else if (state != 8 && !inputLocked && Game.isKeyDown(16010)) {
                                Game.refreshHud();
                                updateCenterTerrain();
                                // A double tap dashes, and a plain hold walks only if the current
                                // tile is passable.
                                if (!inputLocked && Game.isKeyDoubleTapped(16010)) {
                                    setMoveFromKeys();
                                    setState(5);
                                    break;
                                }
                                if (isPassable(terrainSamples[8])) {
                                    setMoveFromKeys();
                                    playAnimation(58, -1);
                                    setState(3);
                                }
                            } else {
                                // Key 524288 also dashes, and key 1 tries the weapon mode special.
                                if (Game.isKeyPressed(524288)) {
                                    setMoveFromKeys();
                                    setState(5);
                                    break;
                                }
                                if (Game.isKeyPressed(1)) {
                                    checkStartAttack();
                                }
                            }
                            // Any target switches to aiming, to 9 when coming from 8.
                            if (aimTarget != null) {
                                if (state == 8) {
                                    setState(9);
                                    break;
                                }
                                setState(6);
                            }
                            break;
                        }
                    case 3:
                        {
                            animFrame = 12800;
                            handleMoveInput(2);
                            if (isFireHeld() && !hasNoSlot()) {
                                tryStartAttack(2);
                            }
                            break;
                        }
                    case 5:
                        {
                            if (sprite.isFinished()) {
                                setState(2);
                                break;
                            }
                            // Dash acceleration has the same sign as the motion along the axis in
                            // use, so the dash speeds up; only Y is accelerated when velY is
                            // non-zero.
                            int direction = params[35];
                            if (velY != 0) {
                                if (direction != 0 && direction != 7 && direction != 1) {
                                    if (direction == 4 || direction == 5 || direction == 3) {
                                        accY = 1024;
                                    }
                                } else {
                                    accY = -1024;
                                }
                            } else if (velX != 0) {
                                if (direction != 6 && direction != 7 && direction != 5) {
                                    if (direction == 2 || direction == 1 || direction == 3) {
                                        accX = 1024;
                                    }
                                } else {
                                    accX = -1024;
                                }
                            }
                            if (platform != null && platform.kind == 4 && platform.isMovingPlatform()) {
                                velX += platform.velX / 2;
                                velY += platform.velY / 2;
                            } else if (platform != null && platform.kind == 104 && platform.isLiftMoving()) {
                                velY += platform.velY / 2;
                            }
                            // Each axis is capped so that velocity plus this frame's acceleration
                            // is 3072: velX 3500 with accX 1024 becomes 2048.
                            if (velX < -3072 || velX > 3072) {
                                velX = (velX < 0 ? -3072 : 3072) - accX;
                            }
                            if (velY < -3072 || velY > 3072) {
                                velY = (velY < 0 ? -3072 : 3072) - accY;
                            }
                            if (inputLocked) {
                                clearVelocity();
                            }
                            bounceOffWalls();
                            moveAndCollide();
                            break;
                        }
                    case 6:
                    case 9:
                        // Aim idle keeps facing the target every frame.
                        if (aimTarget != null) {
                            faceTarget(aimTarget);
                            playAimAnim();
                        }
                        if (isFireHeld()) {
                            if (lockTarget != null) {
                                setState(49);
                                break;
                            }
                            tryStartAttack(state);
                            break;
                        }
                        if (state != 9 && !inputLocked && Game.isKeyDown(16010)) {
                            updateCenterTerrain();
                            if (!inputLocked && Game.isKeyDoubleTapped(16010)) {
                                setMoveFromKeys();
                                setState(5);
                                break;
                            }
                            if (isPassable(terrainSamples[8])) {
                                setMoveFromKeys();
                                // Moving while aiming at an enemy strafes (7) instead of walking.
                                if (aimTarget != null && Actor.isEnemyKind(aimTarget.kind)) {
                                    setState(7);
                                    break;
                                }
                                setState(3);
                            }
                            break;
                        }
                        if (Game.isKeyPressed(524288)) {
                            setMoveFromKeys();
                            setState(5);
                            break;
                        }
                        if (Game.isKeyPressed(1)) {
                            checkStartAttack();
                        }
                        break;
                    case 7:
                        {
                            animFrame = 12800;
                            handleMoveInput(6);
                            if (aimTarget != null) {
                                faceTarget(aimTarget);
                                enterAttackAnim();
                            }
                            if (isActionHeld()) {
                                tryStartAttack(6);
                            }
                            // The strafe ends once animTimer reaches 300 or isInPhase(3) stops
                            // holding.
                            animTimer += GLLib.wS;
                            if (animTimer < 300 && isInPhase(3)) {
                                break;
                            }
                            setState(3);
                            break;
                        }
                    case 10:
                        if (isAnimFinished()) {
                            // Drops the weapon once the animation ends and enters state 8.
                            selectSlot(-1);
                            setState(8);
                        }
                        break;
                    case 11:
                    case 38:
                        // isActionAllowed(3) ends the shot early and returns to idle.
                        if (isActionAllowed(3)) {
                            setState(2);
                            break;
                        }
                        // On the last frame the shot chains if fire is held with ammo loaded;
                        // otherwise it returns to prevState (2 if none) and forgets it.
                        if (getFrame() == getFrameCount() - 1) {
                            if (isFireHeld() && getSlotStock() > 0) {
                                tryStartAttack(prevState);
                                break;
                            }
                            if (prevState < 0) {
                                prevState = 2;
                            }
                            setState(prevState);
                            prevState = -1;
                            break;
                        }
                        if (aimTarget != null) {
                            lastAimAngle = angleTo(aimTarget, 0, 0);
                        }
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox)) {
                            // Each frame with an active attack box spawns one projectile and
                            // spends field D from the magazine. The angle is lastAimAngle, except
                            // that kind 1 targets are aimed at from the box corner toward
                            // Game.aimPoint unless the box already overlaps them. A target outside
                            // the facing gets the facing angle instead. Flag 0x200 is added when
                            // either side carries flag 512.
                            int angle = lastAimAngle;
                            if (aimTarget != null && aimTarget.kind == 1) {
                                angle = GLLib.B(Game.aimPoint.posX - attackBox[0], Game.aimPoint.posY - attackBox[1]);
                                if (Game.intersects(attackBox, aimTarget.damageBox)) {
                                    angle = Actor.angleForDir(params[35]);
                                }
                            }
                            if (aimTarget != null && !isFacing(aimTarget)) {
                                angle = Actor.angleForDir(params[35]);
                            }
                            (aimTarget != null && (aimTarget.hasFlag(512) || hasFlag(512))
                                    ? Game.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1], getDepth(),
                                            posX, posY, true, 0, flags | 0x200, aimTarget)
                                    : Game.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1], getDepth(),
                                            posX, posY, true, 0, flags, aimTarget)).owner = this;
                            addSlotStock(slotIndex, -getSlotFieldD());
                        }
                        break;
                    case 14:
                        {
                            handleMoveInput(15);
                            // A grab target whose params[3] is 2 drops the player after 32
                            // climbing frames: facing down, default fall limit, fall state 24, and
                            // no platform.
                            if (grabTarget != null && grabTarget.params[3] == 2 && animTimer++ > 32) {
                                setDirection(4);
                                setFallLimit(0);
                                setState(24);
                                platform = null;
                                Game.eventFlag = 1;
                            }
                            break;
                        }
                    case 15:
                        if (!Game.isKeyDown(4096) && !Game.isKeyDown(8192)) {
                            // Each idle frame on such a target has a chance of starting slip state
                            // 16, when Game.random(0, 100) is below 25.
                            if (grabTarget != null && grabTarget.params[3] == 2 && Game.random(0, 100) < 25) {
                                setState(16);
                            }
                            break;
                        }
                        setMoveFromKeys();
                        setState(14);
                        break;
                    case 16:
                        if (isAnimFinished()) {
                            setState(15);
                        }
                        break;
                    case 17:
                        // Held while the target is not disabled and stays in state 21; otherwise
                        // it is released.
                        if (!Actor.isDisabled(aimTarget) && aimTarget.state == 21) {
                            break;
                        }
                        aimTarget = null;
                        setState(2);
                        break;
                    case 18:
                        updateBounds(2);
                        if (aimTarget != null) {
                            // Pulls the target every frame until the animation ends.
                            aimTarget.launchToward(this);
                            Game.playSound(23);
                        }
                        if (isAnimFinished()) {
                            Game.refreshHud();
                            setState(2);
                            aimTarget = null;
                        }
                        break;
                    case 19:
                        if (sprite.isFinished()) {
                            clearVelocity();
                            setState(20);
                            break;
                        }
                        moveAndCollide();
                        break;
                    case 20:
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 24:
                        if (isAnimFinished()) {
                            // Snaps to the centre of the first ground tile at or below the player.
                            int tileX = GLLib.Q(posX) / 16;
                            int tileY = GLLib.Q(posY) / 16;
                            while (true) {
                                int tile = Game.getTileType(tileX, tileY);
                                if (tile == 1 || tile == 12) {
                                    break;
                                }
                                tileY++;
                            }
                            posY = GLLib.P((tileY << 4) + 8);
                            // A fatal fall needs a revive item to continue; otherwise the game
                            // ends.
                            if (fellTooFar) {
                                useReviveItem();
                                if (params[4] > 0) {
                                    respawn();
                                } else {
                                    Game.gameOver();
                                }
                            } else {
                                setState(20);
                            }
                            clearVelocity();
                            // Back on plain ground, the land layer is restored.
                            if (updateCenterTerrain() == 1) {
                                setLayer(20);
                                clearFlags(512);
                            }
                        }
                        break;
                    case 25:
                        if (isAnimFinished()) {
                            setState(26);
                        }
                        break;
                    case 26:
                    case 29:
                    case 32:
                        // Steps along the jump curve. GLLib.b receives the three points in screen
                        // space and a progress of stepIndex * GLLib.xd / stepTotal; its GLLib.xf
                        // and GLLib.xg become the screen position, and updateWorldPos derives the
                        // world position from it.
                        if (stepIndex <= stepTotal) {
                            GLLib.b(Game.toScreenX(jumpStartX), Game.toScreenY(jumpStartY), Game.toScreenX(jumpMidX),
                                    Game.toScreenY(jumpArcY), Game.toScreenX(jumpTargetX), Game.toScreenY(jumpTargetY),
                                    stepIndex * GLLib.xd / stepTotal);
                            screenX = GLLib.xf;
                            screenY = GLLib.xg;
                            updateWorldPos();
                            stepIndex++;
                            break;
                        }
                        // After the arc, 26 lands in the layer-70 water case, 29 returns to layer
                        // 20 and stomps, and 32 only stomps.
                        if (state == 26) {
                            addFlags(512);
                            setLayer(70);
                            setState(27);
                            break;
                        }
                        if (state == 29) {
                            clearFlags(512);
                            setLayer(20);
                            setState(30);
                            stompEnemies();
                            break;
                        }
                        if (state == 32) {
                            setState(33);
                            stompEnemies();
                        }
                        break;
                    case 27:
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 28:
                        if (isAnimFinished()) {
                            setState(29);
                        }
                        break;
                    case 30:
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 31:
                        if (isAnimFinished()) {
                            setState(32);
                        }
                        break;
                    case 33:
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 34:
                        // Every frame with an active attack box spends 32000 meter (unless
                        // cheating) and triggers a blast at the target or at the player.
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox)) {
                            Game.playSound(40);
                            if (!Game.cheatInvincible) {
                                addMeter(-32000);
                            }
                            if (aimTarget != null) {
                                Game.triggerBlast(aimTarget.posX, aimTarget.posY);
                            } else {
                                Game.triggerBlast(posX, posY);
                            }
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 35:
                        updateBounds(2);
                        // The first active frame releases the captor.
                        if (!Game.isEmptyBox(attackBox) && captor != null) {
                            captor.setAnim(9, 1);
                            captor = null;
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 36:
                        // At the end it costs one gold and adds a bonus point (unless cheating),
                        // and spawns a kind 31 actor one layer below, in the water case when
                        // swimming.
                        if (isAnimFinished()) {
                            Game.playSound(14);
                            if (!Game.cheatInvincible) {
                                addGold(-1);
                                addBonusPoints(1);
                            }
                            Actor summon = Game.spawnActor(posX, posY, 31, 5);
                            summon.startAnim(5, -1);
                            summon.addFlags(4);
                            if (isSwimming()) {
                                summon.addFlags(512);
                            }
                            summon.setLayer(getLayer() - 1);
                            setState(2);
                        }
                        break;
                    case 37:
                        // Moving fire continues only while both fire and a move key are down.
                        if (isFireHeld() && Game.isKeyDown(16010)) {
                            handleMoveInput(state);
                            if (aimTarget != null) {
                                faceTarget(aimTarget);
                            } else {
                                lastAimAngle = Actor.angleForDir(params[35]);
                            }
                            playFireAnim();
                            boolean offScreen;
                            // offScreen is true when the body box passes the view box edge in the
                            // facing direction; diagonals check both edges.
                            switch (getFacing()) {
                                case 0:
                                    offScreen = bodyBox[1] < Game.viewBox[1];
                                    break;
                                case 1:
                                    offScreen = !(bodyBox[1] >= Game.viewBox[1] && bodyBox[2] <= Game.viewBox[2]);
                                    break;
                                case 2:
                                    offScreen = bodyBox[2] > Game.viewBox[2];
                                    break;
                                case 3:
                                    offScreen = !(bodyBox[3] <= Game.viewBox[3] && bodyBox[2] <= Game.viewBox[2]);
                                    break;
                                case 4:
                                    offScreen = bodyBox[3] > Game.viewBox[3];
                                    break;
                                case 5:
                                    offScreen = !(bodyBox[3] <= Game.viewBox[3] && bodyBox[0] >= Game.viewBox[0]);
                                    break;
                                case 6:
                                    offScreen = bodyBox[0] < Game.viewBox[0];
                                    break;
                                case 7:
                                    offScreen = !(bodyBox[1] >= Game.viewBox[1] && bodyBox[0] >= Game.viewBox[0]);
                                    break;
                                default:
                                    offScreen = false;
                                    break;
                            }
                            // Without a target there is no screen check.
                            boolean canShoot = aimTarget != null && !offScreen || aimTarget == null;
                            if (getSlotStock() > 0 && canShoot && isFree) {
                                // Group 3 (flame) spends ammo on every third frame and spawns no
                                // projectile.
                                if (isThirdGroup()) {
                                    if (GLLib.wV % 3 == 0) {
                                        addSlotStock(slotIndex, -getSlotFieldD());
                                    }
                                    break;
                                }
                                if (aimTarget != null) {
                                    lastAimAngle = angleTo(aimTarget, 0, 0);
                                }
                                updateBounds(2);
                                if (!Game.isEmptyBox(attackBox)) {
                                    int angle = lastAimAngle;
                                    if (aimTarget != null && aimTarget.kind == 1) {
                                        angle = GLLib.B(Game.aimPoint.posX - attackBox[0], Game.aimPoint.posY - attackBox[1]);
                                    }
                                    (aimTarget != null && (aimTarget.hasFlag(512) || hasFlag(512))
                                            ? Game.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1],
                                                    getDepth(), posX, posY, false, 0, flags | 0x200, aimTarget)
                                            : Game.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1],
                                                    getDepth(), posX, posY, false, 0, flags, aimTarget)).owner = this;
                                    addSlotStock(slotIndex, -getSlotFieldD());
                                }
                                break;
                            }
                            // Out of ammo, off screen or captured: the target is dropped, the
                            // player faces the movement and walks.
                            aimTarget = null;
                            setDirection(getFacing());
                            setState(3);
                            break;
                        }
                        // Releasing ends moving fire. The flame is discarded, then a held fire key
                        // restarts an attack and a move key walks or strafes; otherwise the player
                        // idles.
                        if (isThirdGroup()) {
                            weaponEffect = null;
                        }
                        if (isFireHeld()) {
                            tryStartAttack(6);
                            break;
                        }
                        if (Game.isKeyDown(16010)) {
                            if (aimTarget != null) {
                                setState(7);
                                break;
                            }
                            setState(3);
                            break;
                        }
                        setState(2);
                        break;
                    case 39:
                        if (isAnimFinished()) {
                            setState(40);
                        }
                        break;
                    case 40:
                        updateFlame();
                        if (isAnimFinished()) {
                            // The flame loops while fire is held with ammo, and re-entering 40
                            // restarts its animation.
                            if (isFireHeld() && getSlotStock() > 0) {
                                if (aimTarget != null) {
                                    faceTarget(aimTarget);
                                }
                                setState(40);
                            } else {
                                setState(41);
                            }
                        }
                        if (isFireHeld() && Game.isKeyDown(16010)) {
                            tryStartAttack(state);
                        }
                        break;
                    case 41:
                        if (isAnimFinished()) {
                            weaponEffect = null;
                            setState(6);
                        }
                        break;
                    case 42:
                        {
                            // Weapon ids 12 to 15 select their own upgrade level, and any other id
                            // uses 12.
                            int comboWeapon = 12;
                            switch (slotIndex) {
                                case 12:
                                    comboWeapon = 12;
                                    break;
                                case 13:
                                    comboWeapon = 13;
                                    break;
                                case 14:
                                    comboWeapon = 14;
                                    break;
                                case 15:
                                    comboWeapon = 15;
                                    break;
                                default:
                                    break;
                            }
                            int level = Game.getUpgradeLevel(comboWeapon, 3);
                            if (level > 0) {
                                int row = level - 1;
                                int length = comboTable[row].length;
                                // Each listed frame is jumped past, and the frame is re-read each
                                // time, so neighbouring entries chain. In row {1, 2, 4, 5, 6},
                                // frame 4 goes to 5, then 6, then 7 in one update. The frameCount
                                // test keeps the last frame.
                                for (int index = 0; index < length; index++) {
                                    int frame = getFrame();
                                    int frameCount = getFrameCount();
                                    if (frame == comboTable[row][index] && ++frame < frameCount) {
                                        sprite.setFrame(getFrame() + 1);
                                    }
                                }
                            }
                            if (isAnimFinished()) {
                                setState(43);
                            }
                            break;
                        }
                    case 43:
                        // Hits every frame. The loop repeats while params[14] is below max and
                        // fire is held, and the gauge rises by 2 per frame in this state.
                        applyAreaDamage();
                        if (isAnimFinished()) {
                            if (!isEnergyFullB() && isFireHeld()) {
                                setState(43);
                                break;
                            }
                            setState(44);
                        }
                        break;
                    case 44:
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 45:
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox)) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 46:
                        // advanceCombo runs every frame of the step to time the next press.
                        advanceCombo();
                        updateBounds(2);
                        // Hits land only while hitDelay is zero.
                        if (!Game.isEmptyBox(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            if (canContinueCombo()) {
                                setState(47);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        if (shouldAnimate()) {
                            slowDown(256);
                        }
                        break;
                    case 47:
                        advanceCombo();
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            // Step 47 continues to 48 only if input is not locked.
                            if (canContinueCombo() && !inputLocked) {
                                setState(48);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        if (shouldAnimate()) {
                            slowDown(256);
                        }
                        break;
                    case 48:
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 49:
                        updateBounds(2);
                        if (!Game.isEmptyBox(attackBox)) {
                            Game.playSound(49);
                            if (lockTarget != null) {
                                // The finisher kills a dying kind 1 or a low-health kind 22 target
                                // outright, then clears the lock.
                                if (lockTarget.kind == 1 && lockTarget.isDying()) {
                                    lockTarget.applyHit(9999, 18, -1);
                                } else if (lockTarget.kind == 22 && lockTarget.isLowHealth()) {
                                    lockTarget.applyStrike(9999, 18);
                                }
                                lockTarget = null;
                            }
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 51:
                        // Swim idle rescans open directions and switches to swim move while a move
                        // key is held.
                        scanOpenDirections();
                        if (Game.isKeyDown(16010)) {
                            handleMoveInput(52);
                            setState(52);
                        }
                        break;
                    case 52:
                        scanOpenDirections();
                        if (Game.isKeyDown(16010)) {
                            handleMoveInput(52);
                            break;
                        }
                        setState(51);
                        break;
                    case 54:
                    case 74:
                        handleDeath();
                        break;
                    case 63:
                        // The stagger ends by stopping and choosing the idle state from the centre
                        // terrain.
                        if (sprite.isFinished()) {
                            velX = 0;
                            velY = 0;
                            updateCenterTerrain();
                            if (needsAltIdle()) {
                                setState(58);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        moveAndCollide();
                        break;
                    case 64:
                    case 65:
                        // Knockback lasts until slowDown(768) returns true, and diagonal pushes
                        // (65) end in a knockdown.
                        if (slowDown(768)) {
                            clearVelocity();
                            if (state == 65) {
                                setState(19);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    case 72:
                        // During reload a double tap dashes and cancels it, and a move key
                        // switches to moving reload 73. When params[32] drops below zero the ammo
                        // moves and the player idles.
                        if (!inputLocked && Game.isKeyDoubleTapped(16010)) {
                            setMoveFromKeys();
                            setState(5);
                            break;
                        }
                        if (Game.isKeyDown(16010)) {
                            setMoveFromKeys();
                            setState(73);
                            break;
                        }
                        if (--params[32] < 0) {
                            reload();
                            setState(2);
                            altSprite = null;
                        }
                        break;
                    case 73:
                        {
                            // Moving reload walks through handleMoveInput, which returns to
                            // standing reload 72 when the keys are released, and keeps counting
                            // down.
                            handleMoveInput(72);
                            if (--params[32] < 0) {
                                reload();
                                setState(2);
                                altSprite = null;
                            }
                            break;
                        }
                    case 76:
                        // Follows the path at normal speed until stepPath returns 1, facing the
                        // path target.
                        if (stepPath(computeMoveSpeedX(), Game.frameDelta) == 1) {
                            returnToIdle(false);
                            break;
                        }
                        setDirection(Actor.dirFromAngle(GLLib.B(pathTarget.x - posX, pathTarget.y - posY)));
                        playAnimation(58, -1);
                        break;
                    case 92:
                        updateThrow();
                        break;
                    case 130:
                        if (isAnimFinished()) {
                            // Chest death plays out before the usual death handling.
                            clearEffects();
                            handleDeath();
                        }
                        break;
                    case 131:
                        if (isAnimFinished()) {
                            clearEffects();
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                // Knockback and combo states skip finishUpdate.
                if (state != 64 && state != 65 && !isAttackStateA()) {
                    finishUpdate();
                }
                // lastY was zeroed before the switch, so it ends as posY.
                if (lastY == 0) {
                    lastY = posY;
                }
            }
        }
    }
}
