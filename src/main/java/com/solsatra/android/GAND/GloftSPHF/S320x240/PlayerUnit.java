/*
 * Drives the player-controlled actor each frame: tick reads input, picks and aims at a target,
 * fires projectiles or area sweeps, moves the unit through tile, barrier and view-bound collision,
 * and keeps health, oxygen, energy and gauge values up to date. Most state changes go through
 * setState, which runs the entry work for the new state (animation, velocity, route) before
 * storing it; tick's large switch then advances whichever state is current. Weapon slots live in a
 * flat table of triples that findSlot, insertSlot and the add and set helpers index by three.
 * Static fields hold boost, slow, stun and rage values and the view bounds shared by the level,
 * and state 0 runs initLevel to build the slot table, class stats and mode before play.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

final class PlayerUnit extends Actor {
    /**
     * Frames left on the price boost; setBoost sets it, tickTimers counts it down and isBoosted is
     * true while it is above zero.
     */
    private static int boostTime;
    private static int slowTime;
    /**
     * While above zero, scaleSpeed skips the platform check, so a stunned unit never gets the
     * platform slowdown.
     */
    private static int stunTime;
    /**
     * Fall distance, in fixed point, at or beyond which entering state 24 is fatal;
     * setSpeedLimit(0) gives 40960, which is 160 pixels with 8 fractional bits.
     */
    private static int speedLimit;
    /**
     * Created on first heal and reused afterwards; tick advances it in slow motion together with
     * the unit's own sprites.
     */
    static SpriteAnimator healEffect;
    static SpriteAnimator healGlowEffect;
    static int killCount;
    static int deathCount;
    /**
     * Percentage added by getSellPrice while boostTime is running; with 100 the boosted value
     * doubles.
     */
    static int boostPercent;
    /**
     * View limits in pixels as left, top, right, bottom; resolveCollision treats a leading body
     * edge at or beyond them as blocked, and resetViewBounds sets them to 0, 0 and the viewport
     * size.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Counts frames in which an idle reload is possible; tick starts the reload at 32, and
     * dealDamage sets it back to 0 so being hit delays it.
     */
    private static int idleFrames = 0;
    private static boolean rageMode = false;
    private static boolean underwater = false;
    /**
     * resetFrame ticks the static and shield timers only when this equals 9999.
     */
    private static long frameTag = -1L;
    /**
     * When not -1, tick keeps aiming at the current target instead of scanning for a new one; tick
     * sets it back to -1 whenever the target is gone or no longer valid.
     */
    private static int lockedTargetStamp = -1;
    /**
     * Frame numbers that state 42 skips over, one row per upgrade level 1 to 3; a higher level
     * skips more frames and so shortens the animation.
     */
    private static int[][] comboTable = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};
    /**
     * Start, control and end points of the jump curve in fixed point, filled by computeRoute and
     * walked in states 26, 29 and 32.
     */
    private int routeStartX;
    private int routeStartY;
    private int routeMidX;
    private int routeMidY;
    private int routeEndX;
    private int routeEndY;
    /**
     * routeStep runs from 0 to routeSteps inclusive, so a curve takes routeSteps + 1 frames.
     */
    private int routeStep;
    private int routeSteps;
    /**
     * Tile offsets set through setOffset; computeRoute adds them to the tile column and row for
     * sideways jumps.
     */
    private int routeOffsetX;
    private int routeOffsetY;
    Actor target;
    /**
     * When set, an attack press in states 2, 6 or 8 goes to the finishing move (state 49) instead
     * of firing.
     */
    Actor finishTarget;
    Actor mountActor;
    Actor heldActor;
    Actor linkedActor;
    Actor spareActor;
    int lastY;
    int extraLives;
    /**
     * Facing used while hiding; -1 means not yet chosen, and updateDirection then takes the first
     * direction it computes.
     */
    int climbDir;
    /**
     * Bit 1 << dir is set for each of the four directions 0, 2, 4 and 6 that have covered tiles on
     * the unit's own tile and the next two tiles.
     */
    private int blockedDirs;
    /**
     * Bits for the current velocity using the same layout as blockedDirs: 1 for negative Y, 4 for
     * positive X, 0x10 for positive Y, 0x40 for negative X.
     */
    private int inputDirs;
    private int candidateDir;
    /**
     * When false, resolveCollision zeroes each blocked axis and drops any corner slide direction
     * it chose; only when true does a blocked move keep sliding.
     */
    private boolean keepTarget;
    /**
     * -1 means no slot; slots come in groups of four (0–3, 4–7, 8–11, 12–15, 16–19, 20–23) that
     * the isGroup methods test.
     */
    int currentSlot;
    private int mode;
    /**
     * -1 means no class; classes 1 to 4 enable the tax bonus, discount, price bonus and passive
     * regeneration in turn.
     */
    private int charClass;
    private int charSub;
    private int phase;
    private int targetDir;
    private int moveDir;
    boolean lowHealth;
    boolean canAct = true;
    /**
     * While false, tick clears key mask 16010 at the start of every frame.
     */
    private boolean ready = true;
    private boolean actReady = true;
    /**
     * Slide direction chosen by resolveCollision: 0 none, 1 negative Y, 2 positive Y, 3 negative
     * X, 4 positive X; moveAndCollide turns it into velocity for the next frame.
     */
    private int forcedDir = 0;
    private int stateTimer = 0;
    // three entries per slot: slot id, stock, reserve count
    int[] slotTable = new int[72];
    /**
     * Counts consecutive frames that tryConsumePress saw the attack keys held; it drops back to 0
     * on the first frame they are not.
     */
    private int missCount = 0;
    /**
     * While above zero, dealDamage ignores every hit; tick counts it down each frame and keeps it
     * from going below zero.
     */
    public int hitCooldown = 0;
    /**
     * While above zero, hits still play sounds and reactions but take nothing from health or
     * armour.
     */
    public int bumpCooldown = 0;
    private boolean frozen = false;
    /**
     * Set to 0 by a fresh press in states 46 and 47 and raised by one per frame there; canCombo
     * allows the next combo stage only while it is at most 3.
     */
    private int comboStep = 3;
    /**
     * Set on entering state 24 when the drop reaches speedLimit; on landing, state 24 then runs
     * the death handling instead of the landing state.
     */
    private boolean fallPending = false;

    /**
     * Decides whether an actor can be chosen or kept as target: it must be in the same layer by
     * differsIn1024, be one of the listed kinds in an active condition, be alive, lie within the
     * facing arc or within 48 units, and have an unblocked path.
     */
    private boolean isValidTarget(Actor actor) {
        boolean valid;
        if (Actor.differsIn1024(actor, this)) {
            valid = false;
        } else {
            int distance;
            if (isBattleMap()) {
                // On the battle map the distance is taken from the point 160 and 120 pixels past
                // the camera origin, shifted into fixed point, instead of from the unit itself.
                int centerX = GameWorld.cameraX + 160 << 8;
                int centerY = GameWorld.cameraY + 120 << 8;
                distance = GameWorld.distance(actor.posX, actor.posY, centerX, centerY);
            } else {
                distance = GameWorld.actorDistance(actor, this);
            }
            // A type 19 candidate only counts while it has a sprite, params[0] is 12, it plays
            // animation 2 or 12 and this unit's own velocity is zero; the other types need their
            // own live-state test.
            valid = (actor.type == 19 && actor.sprite != null && actor.params[0] == 12
                    && (actor.getAnim() == 2 || actor.getAnim() == 12) && velX == 0 && velY == 0
                    || actor.type == 12 && actor.isArmed() || actor.type == 1 && actor.isHostile()
                    || actor.type == 22 && actor.isAwake() || actor.type == 41 && actor.isOperational()
                    || actor.type == 39 && actor.isIntact()) && !Actor.isDead(actor)
                    && (isInRange(actor) || distance <= 48) && !isPathBlocked(this, actor, 0);
        }
        return valid;
    }

    /**
     * Turns the offset to the actor into an angle and asks Actor.isInArc whether it lies in the
     * arc around the facing stored in params[35].
     */
    private boolean isInRange(Actor actor) {
        int angle = GLLib.atan2(actor.posX - posX, actor.posY - posY);
        return Actor.isInArc(params[35], angle);
    }

    public static void setRageMode(boolean flag) {
        rageMode = flag;
    }

    /**
     * Adds to the stock entry of the slot's triple; the slot must already be in the table, since
     * findSlot's -1 would give a negative index.
     */
    private void addSlotStock(int slot, int amount) {
        int index = findSlot(slot);
        slotTable[index * 3 + 1] += amount;
    }

    /**
     * Both values are static, so the boost carries over between units until initLevel calls
     * setBoost(0, 0).
     */
    static void setBoost(int percent, int time) {
        boostPercent = percent;
        boostTime = time;
    }

    /**
     * Chooses the hiding facing from the current velocity and the covered directions, then starts
     * the given animation for that facing.
     */
    private void updateDirection(int anim, int loop) {
        computeBlockedDirs();
        inputDirs = 0;
        if (velX > 0) {
            inputDirs |= 4;
        } else if (velX < 0) {
            inputDirs |= 0x40;
        }
        if (velY > 0) {
            inputDirs |= 0x10;
        } else if (velY < 0) {
            inputDirs |= 1;
        }
        // A covered side on one axis opens both directions of that axis: with cover only on the
        // negative Y side (bit 1), open gains 0x10 as well, so moving in positive Y still matches.
        int open = blockedDirs;
        if ((open & 0x11) != 0) {
            open |= 0x11;
        }
        if ((open & 0x44) != 0) {
            open |= 0x44;
        }
        int dir;
        if ((inputDirs & open) != 0) {
            // Takes the lowest bit shared by input and open: inputDirs 0x14 with open 0x44 leaves
            // 0x04, so dir becomes 2.
            for (dir = 0; (inputDirs & open & 1 << dir) == 0; dir++) {}
        } else {
            dir = 0;
        }
        // The hiding facing changes only when none is set yet or the input runs along a covered
        // axis; otherwise the last one is kept.
        if (climbDir == -1 || inputDirs != 0 && (open & inputDirs) != 0) {
            climbDir = dir;
        }
        setFacing(climbDir);
        startAction(anim, -1);
    }

    /**
     * Linear scan over the 24 triples comparing the id entry; returns the triple index, or -1 when
     * the slot is absent.
     */
    private int findSlot(int slot) {
        for (int index = 0; index < 24; index++) {
            if (slot == slotTable[index * 3]) {
                return index;
            }
        }
        return -1;
    }

    public static int getItemPrice(int item) {
        return GameWorld.priceOf(item);
    }

    /**
     * Maps an animation id to its resolve group: 2–444 give 0, 449–516 give 1, and everything
     * else, including -1, 445–448 and 517 and above, gives 2. For example 453 gives 1 and 523
     * gives 2.
     */
    private static int getAttackGroup(int anim) {
        return anim > 1 && anim < 445 ? 0 : anim > 448 && anim < 517 ? 1 : 2;
    }

    /**
     * Cuts speed to two thirds while standing inside a live type 39 or type 4 platform, or to zero
     * when frozen, then adds the speed buff from getHealAmount to any nonzero result; 2048 on a
     * platform becomes 4096 / 3 = 1365 before the buff.
     */
    private int scaleSpeed(int speed) {
        boolean onPlatform;
        if (stunTime > 0) {
            onPlatform = false;
        } else if (platform != null && (platform.type == 39 || platform.type == 4)) {
            // The platform's box is refreshed first so the containment test uses its current
            // position; a platform that has died or been left is dropped here.
            platform.updateBox(0);
            if (GameWorld.contains(posX, posY, platform.hurtBox) && !Actor.isDead(platform)) {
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
        } else if (frozen) {
            speed = 0;
        }
        return speed != 0 ? speed + getHealAmount() : speed;
    }

    /**
     * Returns true when every listed neighbour entry of tileFlags is passable: index 1 checks
     * entries 1, 4 and 5, index 3 checks 3, 6 and 7, and any other index checks only its own
     * entry.
     */
    private boolean isDirBlocked(int dir) {
        return dir == 1 ? !isTileBlocked(tileFlags[1]) && !isTileBlocked(tileFlags[4]) && !isTileBlocked(tileFlags[5])
                : dir == 3 ? !isTileBlocked(tileFlags[3]) && !isTileBlocked(tileFlags[6]) && !isTileBlocked(tileFlags[7])
                : !isTileBlocked(tileFlags[dir]);
    }

    /**
     * While hiding, a tile blocks unless it has bit 0x80; otherwise bit 0x80 is masked off and
     * isWalkable decides. The non-hiding path also updates the layer flag 512 and the draw
     * priority from the floor type under the unit.
     */
    private boolean isTileBlocked(int tile) {
        boolean upper = isOnUpperLevel();
        boolean blocked;
        if (isHiding()) {
            blocked = (tile & 0x80) == 0;
        } else {
            blocked = !isWalkable(tile & ~0x80);
            int floor = readTileFlags();
            // Floor type 12 puts the unit on the upper layer (flag 512, priority 70); type 1 puts
            // it on the lower layer (no flag, priority 20); type 13 keeps the layer the unit is
            // already on; any other type leaves both unchanged.
            if (floor == 12) {
                setFlag(512);
                setPriority(70);
            } else if (floor != 1) {
                if (floor == 13) {
                    if (upper) {
                        setFlag(512);
                        setPriority(70);
                    } else {
                        clearFlag(512);
                        setPriority(20);
                    }
                }
            } else {
                clearFlag(512);
                setPriority(20);
            }
        }
        return blocked;
    }

    /**
     * Runs one frame of free movement while key mask 16010 is held, or in state 14 while 4096 or
     * 8192 is held, and returns true; otherwise stops, switches to fallbackState and returns
     * false.
     */
    private boolean handleMove(int fallbackState) {
        boolean moving = GameWorld.isKeyDown(16010);
        boolean handled;
        // Velocity is rebuilt only when the tile under the unit can be stood on; the method still
        // reports true when it cannot, so the caller keeps its state.
        if (state == 14 && (GameWorld.isKeyDown(4096) || GameWorld.isKeyDown(8192)) || moving) {
            boolean walkable;
            if (!isHiding()) {
                readTileFlags();
                walkable = isWalkable(tileFlags[8]);
            } else {
                walkable = (GameWorld.getCoverAt(posX >> 8, posY >> 8) & 0x80) != 0;
            }
            if (walkable) {
                velX = 0;
                velY = 0;
                int stepSpeed = getStepSpeed();
                int sideSpeed = getSideSpeed();
                // The four diagonals are tested before the single axes, each as a single key or as
                // a pair: key 2, or 1024 with 4096, gives negative X and negative Y.
                if (!GameWorld.isKeyDown(2) && (!GameWorld.isKeyDown(1024) || !GameWorld.isKeyDown(4096))) {
                    // Key 128, or 2048 with 4096, gives negative X and positive Y.
                    if (!GameWorld.isKeyDown(128) && (!GameWorld.isKeyDown(2048) || !GameWorld.isKeyDown(4096))) {
                        // Key 8, or 1024 with 8192, gives positive X and negative Y.
                        if (!GameWorld.isKeyDown(8) && (!GameWorld.isKeyDown(1024) || !GameWorld.isKeyDown(8192))) {
                            // Key 512, or 2048 with 8192, gives positive X and positive Y; only
                            // then are single keys used: 1024 negative Y, 2048 positive Y, 4096
                            // negative X, 8192 positive X.
                            if (!GameWorld.isKeyDown(512) && (!GameWorld.isKeyDown(2048) || !GameWorld.isKeyDown(8192))) {
                                if (GameWorld.isKeyDown(1024)) {
                                    velY = -sideSpeed;
                                } else if (GameWorld.isKeyDown(2048)) {
                                    velY = sideSpeed;
                                } else if (GameWorld.isKeyDown(4096)) {
                                    velX = -stepSpeed;
                                } else if (GameWorld.isKeyDown(8192)) {
                                    velX = stepSpeed;
                                }
                            } else {
                                // 707 / 1000 is about 1 over the square root of two, so a diagonal
                                // move covers the same distance as a straight one: a step speed of
                                // 2048 becomes 1448 on each axis.
                                velX = stepSpeed * 707 / 1000;
                                velY = sideSpeed * 707 / 1000;
                            }
                        } else {
                            velX = stepSpeed * 707 / 1000;
                            velY = -sideSpeed * 707 / 1000;
                        }
                    } else {
                        velX = -stepSpeed * 707 / 1000;
                        velY = sideSpeed * 707 / 1000;
                    }
                } else {
                    velX = -stepSpeed * 707 / 1000;
                    velY = -sideSpeed * 707 / 1000;
                }
                // State 14 moves only along X, so any Y velocity is removed.
                if (state == 14) {
                    stopVertical();
                }
                // A moving type 4 platform carries the unit by its full velocity, and a lifting
                // type 104 platform by its Y velocity only.
                if (platform != null && platform.type == 4 && platform.isMoving()) {
                    velX += platform.velX;
                    velY += platform.velY;
                }
                if (platform != null && platform.type == 104 && platform.isLifting()) {
                    velY += platform.velY;
                }
                // Collision must be resolved before moveAndCollide so blocked axes are zeroed and
                // forcedDir is chosen before the move is applied; state 14 skips both steps.
                if (state != 14) {
                    resolveCollision();
                }
                // With no velocity left after collision, facing comes straight from the held keys
                // instead of from the motion.
                if (velX == 0 && velY == 0) {
                    applyDirectionalInput();
                } else {
                    setFacing(Actor.directionOf(velX, velY));
                }
                // In states 7 and 37 the current animation is kept; state 22 uses animation 453,
                // state 73 the group's menu animation, and any other state the group's walk
                // animation from playAnim.
                if (!isHiding()) {
                    if (state == 14) {
                        handleDrop();
                    } else if (state != 7 && state != 37) {
                        if (state == 22) {
                            startAction(453, -1);
                        } else if (state == 73) {
                            handleMenuAction();
                        } else {
                            playAnim();
                        }
                    }
                }
                if (state != 14) {
                    moveAndCollide();
                }
                if (isHiding()) {
                    updateDirection(495, -1);
                }
            }
            handled = true;
        } else {
            stopMoving();
            setState(fallbackState);
            handled = false;
        }
        return handled;
    }

    /**
     * Coming from state 37 runs issueOrder; otherwise starts the group's attack animation, or 524
     * when coming from state 9. Group one and any group without its own branch use 28.
     */
    private void enterAttackState(int fromState) {
        if (fromState == 37) {
            issueOrder();
        } else {
            int anim = 28;
            if (isGroupTwo()) {
                anim = 33;
            } else if (isGroupThree()) {
                anim = 287;
            } else if (isGroupSix()) {
                anim = 362;
            }
            startAction(fromState == 9 ? 524 : anim, -1);
        }
    }

    /**
     * Starts the attack that fits the current slot. A slot with nothing left at all goes to the
     * empty attack (45); group four goes to 42 and group five to 46 unless their gauge is full,
     * which plays sound 18 instead; group three without key mask 16010 goes to the minion sequence
     * (39); everything else fires. Nothing happens when canAct is false or the slot's stock is
     * zero while reserve remains.
     */
    private void tryStartAttack(int fromState) {
        if (canAct) {
            if (getSlotTotal() <= 0 && !isNoSlot()) {
                stopMoving();
                setState(45);
            } else if (getSlotStock() > 0) {
                if (isGroupFour()) {
                    if (!isSecondaryFull()) {
                        stopMoving();
                        setState(42);
                    } else {
                        GameWorld.playSound(18);
                    }
                } else if (isGroupFive()) {
                    if (!isStaminaFull()) {
                        stopMoving();
                        setState(46);
                    } else {
                        GameWorld.playSound(18);
                    }
                } else if (isGroupThree() && !GameWorld.isKeyDown(16010)) {
                    stopMoving();
                    setState(39);
                } else {
                    // The state to return to is remembered only from non-firing states, so a chain
                    // of repeated shots still ends back in the walking or standing state.
                    if (fromState != 38 && fromState != 11 && fromState != 37) {
                        prevState = fromState;
                    }
                    // State is assigned directly instead of through setState, because
                    // enterAttackState starts the animation: 11 when coming from 9, 37 when key
                    // mask 16010 is held outside groups one and six, and 38 otherwise.
                    if (target == null) {
                        if (!actReady) {
                            return;
                        }
                        stopMoving();
                        if (fromState == 9) {
                            state = 11;
                        } else if (GameWorld.isKeyDown(16010) && !isGroupOne() && !isGroupSix()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        moveSpeed = 12800;
                        // Without a target, the aim angle comes from the current facing; with one,
                        // the facing is taken from the aim angle targeting already stored.
                        targetDir = Actor.dirToAngle(params[35]);
                        enterAttackState(fromState);
                    } else {
                        if (!actReady) {
                            return;
                        }
                        stopMoving();
                        moveSpeed = 12800;
                        if (fromState == 9) {
                            state = 11;
                        } else if (GameWorld.isKeyDown(16010) && !isGroupOne() && !isGroupSix()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        setFacing(Actor.angleToDir(targetDir));
                        enterAttackState(fromState);
                    }
                    // moveDir is the angle states 11, 37 and 38 fire along until they aim again.
                    moveDir = targetDir;
                }
            }
        }
    }

    /**
     * Keeps params[16] between 0 and getMaxHealth; on reaching the maximum it also sets the
     * params[17] countdown to 48, which holds off tick's next change for 48 frames.
     */
    private void addStamina(int amount) {
        params[16] += amount;
        if (isStaminaFull()) {
            params[17] = 48;
            params[16] = getMaxHealth();
        } else if (params[16] < 0) {
            params[16] = 0;
        }
    }

    /**
     * Starts a cooldown only when none is running, so a hit never extends an existing one.
     */
    private void setHitCooldown(int frames) {
        if (hitCooldown <= 0 && frames > 0) {
            hitCooldown = frames;
        }
    }

    /**
     * Caps energy at 96000; there is no lower bound here, so callers subtracting 32000 rely on
     * checkTrigger having required at least that much.
     */
    private void addEnergy(int amount) {
        params[12] += amount;
        if (params[12] >= 96000) {
            params[12] = 96000;
        }
    }

    /**
     * Starts the animation for upgrade stages 46 and 47, or one of three chosen at random for
     * stage 48; the default branch keeps 418 for any other roll.
     */
    private void applyUpgrade(int upgradeState) {
        switch (upgradeState) {
            case 46:
                startAction(408, 1);
                break;
            case 47:
                startAction(413, 1);
                break;
            case 48:
                {
                    int anim;
                    switch (GameWorld.random(0, 2)) {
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
                    startAction(anim, 1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Same clamping as addStamina for the second gauge in params[14], with params[15] as its
     * countdown.
     */
    private void addSecondaryStamina(int amount) {
        params[14] += amount;
        if (isSecondaryFull()) {
            params[15] = 48;
            params[14] = getMaxHealth();
        } else if (params[14] < 0) {
            params[14] = 0;
        }
    }

    /**
     * Zero selects the default of 40960; state 24 compares the drop to the ground against this
     * value.
     */
    public static void setSpeedLimit(int limit) {
        if (limit == 0) {
            speedLimit = 40960;
        } else {
            speedLimit = limit;
        }
    }

    /**
     * Builds a three-point jump curve from the current position to a target tile centre found from
     * the facing in params[35]. Kind 6 climbs to the tile above of type 12 (or shifts sideways by
     * the offsets), kind 7 drops to the offset row or the next type 1 tile below, and kind 8 walks
     * in the facing until it reaches a tile that matches the unit's layer.
     */
    private void computeRoute(int kind) {
        routeStep = 0;
        routeSteps = getTransitionFrames();
        routeStartX = posX;
        routeStartY = posY;
        int dir = params[35];
        // Tile coordinates are pixels divided by 16; a position at pixel x 40 lies in column 2,
        // whose centre (2 << 4) + 8 is pixel 40 again.
        int col = GLLib.toInt(posX) / 16;
        int row = GLLib.toInt(posY) / 16;
        if (kind == 6) {
            if (dir == 0) {
                // Searches upward from the row above until a type 12 tile is found; the loop has
                // no other limit.
                do {
                    row--;
                } while (GameWorld.getTileType(col, row) != 12);
            } else if (dir == 2 || dir == 6) {
                col += routeOffsetX;
                row += routeOffsetY;
            }
            if (dir == 0) {
                routeEndX = posX;
            } else if (dir == 2 || dir == 6) {
                // A tile's centre pixel is col * 16 + 8, converted back to fixed point by
                // GLLib.toFixed.
                routeEndX = GLLib.toFixed((col << 4) + 8);
            }
            routeEndY = GLLib.toFixed((row << 4) + 8);
        } else if (kind == 7) {
            if (dir == 4) {
                if (routeOffsetY != 0) {
                    row += routeOffsetY;
                } else {
                    do {
                        row++;
                    } while (GameWorld.getTileType(col, row) != 1);
                }
            } else if (dir == 2 || dir == 6) {
                col += routeOffsetX;
                row += routeOffsetY;
            }
            if (dir == 4) {
                routeEndX = posX;
            } else if (dir == 2 || dir == 6) {
                routeEndX = GLLib.toFixed((col << 4) + 8);
            }
            routeEndY = GLLib.toFixed((row << 4) + 8);
        } else if (kind == 8) {
            int tile;
            do {
                if (dir == 0) {
                    row--;
                } else if (dir == 4) {
                    row++;
                } else if (dir == 6) {
                    col--;
                } else if (dir == 2) {
                    col++;
                }
                // On the lower layer the walk stops at type 1 or 13; on the upper layer at type 12
                // or 13.
                tile = GameWorld.getTileType(col, row);
            } while ((!isOnLowerLevel() || tile != 1 && tile != 13) && (!isOnUpperLevel() || tile != 12 && tile != 13));
            if (dir != 0 && dir != 4) {
                if (dir == 6 || dir == 2) {
                    routeEndX = GLLib.toFixed((col << 4) + 8);
                    routeEndY = posY;
                }
            } else {
                routeEndX = posX;
                routeEndY = GLLib.toFixed((row << 4) + 8);
            }
        }
        // The control point sits halfway along X and 4096 (16 pixels) above the higher of the two
        // end points, which gives the arc: start y 200 px and end y 150 px put it at y 134 px.
        routeMidX = (routeStartX + routeEndX) / 2;
        routeMidY = (routeStartY < routeEndY ? routeStartY : routeEndY) - 4096;
    }

    /**
     * Drops the saved route in GameWorld and restores the full-viewport view bounds.
     */
    public static void resetSession() {
        GameWorld.savedRoute = null;
        resetViewBounds();
    }

    public static void resetViewBounds() {
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = GameWorld.viewport[2];
        viewBounds[3] = GameWorld.viewport[3];
    }

    /**
     * weaponStats holds five values per slot; entry 0 is the full stock that collectSlot refills
     * up to.
     */
    private int getSlotValue() {
        return GameTables.weaponStats[currentSlot * 5];
    }

    /**
     * Entry 3 is the stock one shot or one minion tick takes away.
     */
    private int getSlotStep() {
        return GameTables.weaponStats[currentSlot * 5 + 3];
    }

    /**
     * Edge-triggered check of key mask 16416, unlike tryConsumePress which accepts a held key.
     */
    private static boolean isJustPressed() {
        return GameWorld.isKeyPressed(16416);
    }

    /**
     * True while key mask 16416 is held and neither a dialog nor the menu is open; the key is not
     * cleared, so the same hold keeps returning true on later frames.
     */
    private boolean tryConsumePress() {
        boolean pressed;
        if (GameWorld.isKeyDown(16416) && GameWorld.dialog == null && !GameWorld.menuOpen) {
            missCount++;
            pressed = true;
        } else {
            missCount = 0;
            pressed = false;
        }
        return pressed;
    }

    public static int getKills() {
        return killCount;
    }

    public static int getDeaths() {
        return deathCount;
    }

    /**
     * Damage of the weapon in the player's current slot, raised by the class 3 price bonus and
     * then by the boost: damage 30 with a bonus rate of 20 gives 36, and a boost of 100 makes it
     * 72. applyAreaDamage uses it for groups four and five.
     */
    private static int getSellPrice() {
        int damage = GameWorld.getWeaponDamage(GameWorld.getSlotWeapon(GameWorld.player.currentSlot));
        int bonus = GameWorld.player.getBonusPrice(damage);
        return isBoosted() ? bonus * (boostPercent + 100) / 100 : bonus;
    }

    /**
     * Weapon capacity times 16; a capacity of 6 gives 96. It is the ceiling for both stamina
     * gauges.
     */
    private static int getMaxHealth() {
        return GameWorld.getWeaponCapacity(GameWorld.getSlotWeapon(GameWorld.player.currentSlot)) << 4;
    }

    static int getFullHealth() {
        return getMaxHealth();
    }

    static int getFullStamina() {
        return getMaxHealth();
    }

    static boolean isBoosted() {
        return boostTime > 0;
    }

    /**
     * Counts each static timer down by one per call and stops at zero.
     */
    private static void tickTimers() {
        if (boostTime > 0) {
            boostTime--;
        }
        if (slowTime > 0) {
            slowTime--;
        }
        if (stunTime > 0) {
            stunTime--;
        }
    }

    private boolean isTransition() {
        return isBusyState() || isSpecialState2();
    }

    /**
     * Tick drops the current target when this is false, and lets a closer candidate replace the
     * target only while it is false.
     */
    private boolean hasAmmo() {
        return isPlayingAction(-1) || isPlayingAction(-1);
    }

    public static boolean isRageMode() {
        return rageMode;
    }

    public static boolean isUnderwater() {
        return underwater;
    }

    private boolean hasNoClass() {
        return charClass == -1;
    }

    private boolean hasNoSub() {
        return charSub == -1;
    }

    /**
     * Uses one heal item, trying items 4, 5 and 6 in that order, and adds that item's percentage
     * of params[3] to params[4] with no cap. With params[3] at 200 and a 25 percent item, health
     * rises by 50. Each item also sets its own damage-guard time.
     */
    private void useHealItem() {
        int total = 0;
        for (int item = 4; item <= 6; item++) {
            total += GameWorld.getItemCount(item);
        }
        if (total != 0) {
            boolean used = true;
            if (GameWorld.getItemCount(4) > 0) {
                GameWorld.addItem(4, -1);
                int heal = params[3] * GameWorld.getSmallElixirHeal() / 100;
                params[4] = heal + params[4];
                setBumpCooldown(GameWorld.getSmallElixirGuard());
            } else if (GameWorld.getItemCount(5) > 0) {
                GameWorld.addItem(5, -1);
                int heal = params[3] * GameWorld.getMediumElixirHeal() / 100;
                params[4] = heal + params[4];
                setBumpCooldown(GameWorld.getMediumElixirGuard());
            } else if (GameWorld.getItemCount(6) > 0) {
                GameWorld.addItem(6, -1);
                int heal = params[3] * GameWorld.getLargeElixirHeal() / 100;
                params[4] = heal + params[4];
                setBumpCooldown(GameWorld.getLargeElixirGuard());
            } else {
                used = false;
            }
            if (used) {
                GameWorld.playSound(19);
                if (healEffect == null) {
                    healEffect = new SpriteAnimator(GameWorld.spriteSets[4], 0, 0);
                }
                // Clearing effectSprite makes the heal animation the one shown.
                healEffect.setAnim(79, 1);
                effectSprite = null;
            }
        }
    }

    /**
     * Starts the aiming pose for the current group, or animation 523 with facing reset to 0 in
     * state 9; groups four and five have no branch and keep the current animation.
     */
    private void handleAction() {
        if (state == 9) {
            setAnimState(0);
            startAction(523, -1);
        } else if (isGroupOne()) {
            startAction(18, -1);
        } else if (isGroupTwo()) {
            startAction(23, -1);
        } else if (isGroupThree()) {
            startAction(282, -1);
        } else if (isGroupSix()) {
            startAction(357, -1);
        }
    }

    /**
     * Spawns a type 41 actor on the player as the companion, draws it one priority above the unit
     * and puts it on the upper layer when the unit is there.
     */
    private void spawnMinion() {
        companion = GameWorld.spawnActor(GameWorld.player.posX, GameWorld.player.posY, 41, 0);
        int anim = companion.resolveAnim(0, 0, params[35]);
        companion.startAnim(anim, -1);
        companion.setPriority(getPriority() + 1);
        companion.setFlag(6144);
        if (isOnUpperLevel()) {
            companion.setFlag(512);
        }
        GameWorld.playSound(35);
    }

    /**
     * Group three covers slots 8–11, so currentSlot - 8 gives the row 0–3 in minionAnims and the
     * upgrade level picks the column. The companion is placed one velocity step ahead of the unit
     * and every third frame takes one step of stock.
     */
    private void commandMinion() {
        int group = currentSlot - 8;
        int level = GameWorld.getUpgradeLevel(group + 8, 3);
        int minionAnim = GameTables.minionAnims[group][level];
        int anim = companion.resolveAnim(minionAnim, 0, params[35]);
        companion.setAnim(anim, -1);
        companion.posX = posX + velX;
        companion.posY = posY + velY;
        // The companion's layer flag follows the unit every call, so it changes level together
        // with the unit.
        if (isOnUpperLevel()) {
            companion.setFlag(512);
        } else {
            companion.clearFlag(512);
        }
        if (getSlotStock() > 0 && GLLib.frameCount % 3 == 0) {
            addSlotStock(currentSlot, -getSlotStep());
        }
    }

    /**
     * Group three spawns the companion on first use, then steers it and plays the order animation;
     * groups four to six do nothing here.
     */
    private void issueOrder() {
        if (isGroupOne()) {
            startAction(143, -1);
        } else if (isGroupTwo()) {
            startAction(153, -1);
        } else if (isGroupThree()) {
            if (companion == null) {
                spawnMinion();
            }
            commandMinion();
            startAction(307, -1);
        }
    }

    /**
     * Runs state 92: when the animation ends the unit returns to state 58 on a ladder or state 2
     * otherwise. Each frame the attack box is active it costs one gold and adds one soul (skipped
     * in god mode) and throws a type 8 object.
     */
    private void handleReturn() {
        if (sprite.isFinished()) {
            if (isOnLadder()) {
                setState(58);
            } else {
                setState(2);
            }
        } else {
            updateBox(2);
            if (!GameWorld.isEmpty(attackBox)) {
                if (!GameWorld.godMode) {
                    addGold(-1);
                    addSouls(1);
                }
                GameWorld.playSound(33);
                if (target != null) {
                    throwAt(8, target.posX, target.posY);
                } else {
                    // Without a target, the throw goes to the point given by cos and sin of the
                    // facing angle scaled by 96 and added to the unit's position.
                    int angle = Actor.dirToAngle(params[35]);
                    int offsetX = GLLib.cos(angle) * 96;
                    int offsetY = GLLib.sin(angle) * 96;
                    throwAt(8, offsetX + posX, offsetY + posY);
                }
            }
        }
    }

    /**
     * Counts the shield and flash timers down to zero; isShieldOn and isFlashOn read them as odd
     * or even, so both blink every other frame while running.
     */
    private void decayTimers() {
        if (params[37] > 0) {
            params[37]--;
        }
        if (params[38] > 0) {
            params[38]--;
        }
    }

    private void handleMenuAction() {
        if (isGroupOne()) {
            startAction(337, -1);
        } else if (isGroupTwo()) {
            startAction(342, -1);
        } else if (isGroupThree()) {
            startAction(342, -1);
        } else if (isGroupSix()) {
            startAction(382, -1);
        }
    }

    /**
     * Moves rounds from reserve into stock up to the full stock: full stock 12, stock 4 and
     * reserve 5 give a shortfall of 8, capped at 5, leaving stock 9 and reserve 0.
     */
    private void collectSlot() {
        int missing = getSlotValue() - getSlotStock();
        if (getSlotCount() < missing) {
            missing = getSlotCount();
        }
        addSlotCount(currentSlot, -missing);
        addSlotStock(currentSlot, missing);
    }

    /**
     * Returns to state 51 if death happened while hiding (state 54), otherwise to 2, then moves to
     * the spawn point when one exists, sets the layer from the floor there and flashes the unit
     * for 30 frames.
     */
    private void respawn() {
        clearFlag(16);
        if (state == 54) {
            setState(51);
        } else {
            setState(2);
        }
        if (GameWorld.spawnPoint != null) {
            posX = GameWorld.spawnPoint.x;
            posY = GameWorld.spawnPoint.y;
            if (GameWorld.getFloorAt(posX >> 8, posY >> 8) == 12) {
                setFlag(512);
                setPriority(70);
            } else {
                clearFlag(512);
                setPriority(20);
            }
            GameWorld.flashActor(this, 30);
        }
    }

    /**
     * Waits for the death animation to end, then spends a heal item; any health left afterwards
     * means a respawn, otherwise the game ends.
     */
    private void handleDeath() {
        stopMoving();
        if (sprite.isFinished()) {
            useHealItem();
            if (params[4] > 0) {
                respawn();
            } else {
                GameWorld.gameOver();
            }
        }
    }

    /**
     * Hits every live enemy whose hurt box overlaps the unit's body box with 30 damage and
     * reaction 18, using each type's own damage method; the jump states call it on landing.
     */
    private void alertNearby() {
        for (int n = 0; n < GameWorld.actorCount; n++) {
            Actor actor = GameWorld.actors[n];
            if (Actor.isEnemyType(actor.type) && !Actor.isDead(actor)) {
                actor.updateBox(0);
                if (!GameWorld.isEmpty(actor.hurtBox) && GameWorld.intersects(actor.hurtBox, bodyBox)) {
                    GameWorld.playSound(49);
                    if (actor.type == 1) {
                        actor.takeHit(30, 18, -1);
                    } else if (actor.type == 22) {
                        actor.receiveDamage(30, 18);
                    } else if (actor.type == 41) {
                        actor.applyDamage(30, 18);
                    }
                }
            }
        }
    }

    private boolean isBusyState() {
        return state == 120 || state == 118 || state == 119;
    }

    private boolean isSpecialState2() {
        return state == 121;
    }

    /**
     * True only when the player exists, is in state 2, 6, 58 or 51, and the HUD reports ready.
     */
    public static boolean isPlayerReady() {
        return GameWorld.player != null && (GameWorld.player.state == 2 || GameWorld.player.state == 6
                || GameWorld.player.state == 58 || GameWorld.player.state == 51) && GameWorld.hudReady;
    }

    /**
     * Switches the player to the first slot of the next weapon group, wrapping after group 5 to
     * group 0; with no slot it starts at group 0. A group 2 weapon moves to group 3 and slot 12.
     */
    public static void cycleSlotClass() {
        int slot = GameWorld.player.currentSlot;
        int group;
        if (slot == -1) {
            group = 0;
        } else {
            group = GameWorld.getWeaponGroup(GameWorld.getSlotItem(slot)) + 1;
            if (group >= 6) {
                group = 0;
            }
        }
        // Each group spans four slots, so the group's first slot is group * 4.
        int nextSlot = (group << 2) + 0;
        GameWorld.player.selectSlot(nextSlot);
        int index = GameWorld.player.findSlotIndex(GameWorld.player.currentSlot);
        int reserve;
        // A slot not yet in the table takes a free triple with no extra reserve; one already
        // present keeps its total, which is added back after insertSlot refills stock and reserve.
        if (index == -1) {
            index = GameWorld.player.findFreeSlot();
            reserve = 0;
        } else {
            reserve = GameWorld.player.getSlotTotal();
        }
        GameWorld.player.insertSlot(GameWorld.player.currentSlot, index);
        if (reserve > 0) {
            GameWorld.player.addSlotCount(GameWorld.player.currentSlot, reserve);
        }
        GameWorld.player.resetToIdle(true);
    }

    /**
     * Only the first held key in this order counts: 4096, 8192, then the diagonal keys 2, 128, 512
     * and 8, then 1024 and 2048; they give facings 6, 2, 7, 5, 3, 1, 0 and 4.
     */
    private void applyDirectionalInput() {
        if (GameWorld.isKeyDown(4096)) {
            setFacing(6);
        } else if (GameWorld.isKeyDown(8192)) {
            setFacing(2);
        } else if (GameWorld.isKeyDown(2)) {
            setFacing(7);
        } else if (GameWorld.isKeyDown(128)) {
            setFacing(5);
        } else if (GameWorld.isKeyDown(512)) {
            setFacing(3);
        } else if (GameWorld.isKeyDown(8)) {
            setFacing(1);
        } else if (GameWorld.isKeyDown(1024)) {
            setFacing(0);
        } else if (GameWorld.isKeyDown(2048)) {
            setFacing(4);
        }
    }

    /**
     * Speed along X: 1536 in states 7, 37 and 73; 768 while hiding; 512 in states 14–16, with a
     * linked actor, or in state 57; otherwise 2048. Every value passes through scaleSpeed.
     */
    private int getStepSpeed() {
        return state != 7 && state != 37 && state != 73
                ? isHiding() ? scaleSpeed(768) : isSpawnState() ? scaleSpeed(512) : hasLinkedTarget() ? scaleSpeed(512)
                : state == 57 ? scaleSpeed(512) : scaleSpeed(2048) : scaleSpeed(1536);
    }

    /**
     * Same as getStepSpeed except that states 14–16 are not slowed, so speed along Y stays at 2048
     * there.
     */
    private int getSideSpeed() {
        return state != 7 && state != 37 && state != 73
                ? isHiding() ? scaleSpeed(768) : hasLinkedTarget() ? scaleSpeed(512) : state == 57 ? scaleSpeed(512)
                : scaleSpeed(2048) : scaleSpeed(1536);
    }

    private void playSwing() {
        if (isGroupOne()) {
            startAction(138, -1);
        } else if (isGroupTwo()) {
            startAction(148, -1);
        } else if (isGroupThree()) {
            startAction(302, -1);
        } else if (isGroupSix()) {
            startAction(367, -1);
        }
    }

    /**
     * Walk animation for the current slot group; group five is tested after group six.
     */
    private void playAnim() {
        if (isNoSlot()) {
            startAction(58, -1);
        } else if (isGroupOne()) {
            startAction(63, -1);
        } else if (isGroupTwo()) {
            startAction(68, -1);
        } else if (isGroupThree()) {
            startAction(312, -1);
        } else if (isGroupFour()) {
            startAction(322, -1);
        } else if (isGroupSix()) {
            startAction(372, -1);
        } else if (isGroupFive()) {
            startAction(398, -1);
        }
    }

    /**
     * Rebuilds blockedDirs: a direction gets its bit only when the unit's own tile and the next
     * two along that direction all have cover bit 0x80. If the unit's own tile lacks the bit, no
     * direction is set.
     */
    private void computeBlockedDirs() {
        blockedDirs = 0;
        int col = (posX >> 8) / 16;
        int row = (posY >> 8) / 16;
        int stepY = 0;
        int stepX = 0;
        for (int dir = 0; dir <= 6; dir += 2) {
            if (dir == 0) {
                stepY = -1;
                stepX = 0;
            } else if (dir == 2) {
                stepY = 0;
                stepX = 1;
            } else if (dir == 4) {
                stepY = 1;
                stepX = 0;
            } else if (dir == 6) {
                stepY = 0;
                stepX = -1;
            }
            int count;
            // count stops at the first tile without the bit, so reaching 3 means all three tiles
            // are covered.
            for (count = 0; count < 3
                    && (GameWorld.getCoverTile(stepX * count + col, stepY * count + row) & 0x80) != 0; count++) {}
            if (count == 3) {
                blockedDirs |= 1 << dir;
            }
        }
    }

    /**
     * One animation serves both sides; facing 6 mirrors it.
     */
    private void handleDrop() {
        setAnim(547, -1);
        setMirrored(params[35] == 6);
    }

    private int getPathType() {
        return isGroupSix() ? 3 : 0;
    }

    /**
     * Hits every live target whose hurt box overlaps attackBox and that lacks flag 64: enemy
     * types, armed type 12 actors and type 39 actors, with reachability checked except on level
     * type 1. Damage depends on the group, and type 1 targets may also be captured.
     */
    private void applyAreaDamage() {
        for (int n = 0; n < GameWorld.actorCount; n++) {
            Actor actor = GameWorld.actors[n];
            if ((Actor.isEnemyType(actor.type) || actor.type == 12 && actor.isArmed() || actor.type == 39)
                    && !Actor.isDead(actor)
                    && (GameWorld.getLevelType(GameWorld.levelId) == 1 || Actor.isReachable(actor, this))) {
                actor.updateBox(0);
                if (!GameWorld.isEmpty(actor.hurtBox) && GameWorld.intersects(actor.hurtBox, attackBox)
                        && !actor.hasFlag(64)) {
                    // Outside groups four and five, a hit captures with a 5 in 100 chance; group
                    // four never captures and group five always tries.
                    boolean capture = GameWorld.random(0, 100) < 5;
                    int damage;
                    int hitType;
                    int reaction;
                    if (isGroupFour()) {
                        damage = getSellPrice();
                        hitType = 3;
                        reaction = 19;
                        capture = false;
                    } else if (isGroupFive()) {
                        damage = getSellPrice();
                        if (Actor.isEnemyType(actor.type)) {
                            triggerShake();
                            actor.triggerShake();
                        }
                        hitType = 3;
                        reaction = 20;
                        capture = true;
                    } else {
                        hitType = -1;
                        reaction = 17;
                        damage = 30;
                    }
                    // Each target type has its own damage entry point; the capture is tried only
                    // on a type 1 target that survives and is not downed, disarmed, bound, fleeing
                    // or invincible.
                    if (actor.type == 1) {
                        actor.setAttacker(this);
                        actor.takeHit(damage, reaction, hitType);
                        if (capture && !Actor.isDead(actor) && !actor.isDowned() && !actor.isDisarmed()
                                && !actor.isBound() && !actor.isFleeing() && !actor.isInvincible()) {
                            actor.captureBy(this);
                        }
                    } else if (actor.type == 12) {
                        actor.takeDamage(damage, -1);
                    } else if (actor.type == 22) {
                        actor.receiveDamage(damage, reaction);
                    } else if (actor.type == 41) {
                        actor.applyDamage(damage, reaction);
                    } else if (actor.type == 39) {
                        actor.damageAt(0, 0, damage, 17, -1);
                    }
                    // Sound 51 plays only for the plain hit, reaction 17.
                    if (reaction == 17) {
                        GameWorld.playSound(51);
                    }
                }
            }
        }
    }

    /**
     * Gives a lunge of 512 per axis in the facing direction; diagonals get 512 on both axes
     * without normalising. A frozen unit keeps its current velocity.
     */
    private void setDirByState() {
        if (!frozen) {
            stopMoving();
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

    private boolean canCombo() {
        return comboStep <= 3;
    }

    /**
     * The step climbs each frame and a fresh press sets it to 0, so the next stage follows only if
     * the press came within the last four frames: pressed at frame k, step 4 at frame k + 4
     * already fails canCombo.
     */
    private void advanceCombo() {
        comboStep++;
        if (isJustPressed()) {
            comboStep = 0;
        }
    }

    /**
     * Facing values of 8 and above are folded back by subtracting 8 before the cone test.
     */
    final boolean isFacing(Actor actor) {
        int angle = GLLib.atan2(actor.posX - posX, actor.posY - posY);
        int dir = params[35];
        return Actor.isInCone(dir >= 8 ? dir - 8 : dir, angle);
    }

    public final void faceTarget(Actor actor) {
        if (actor != null) {
            int x = actor.posX;
            int y = actor.posY;
            setFacing(Actor.directionOf(x - posX, y - posY));
        }
    }

    /**
     * Oxygen is refilled to 720 whether the flag is turned on or off.
     */
    public final void setUnderwater(boolean flag) {
        underwater = flag;
        params[13] = 720;
    }

    /**
     * Drops the linked actor, stops, refreshes the tile data and picks the idle state: 51 when
     * keepHiding and the previous state was 51, 58 on a ladder, 2 otherwise.
     */
    public final void resetToIdle(boolean keepHiding) {
        linkedActor = null;
        stopMoving();
        refreshTiles();
        if (keepHiding && prevState == 51) {
            setState(51);
        } else if (isOnLadder()) {
            setState(58);
        } else {
            setState(2);
        }
    }

    public final void setFrozen(boolean flag) {
        frozen = flag;
    }

    final void setKeepTarget(boolean flag) {
        keepTarget = flag;
    }

    /**
     * While an actor is held, canAct is false, so tryStartAttack does nothing and state 37 stops
     * firing.
     */
    final void setHeldActor(Actor actor, boolean holding) {
        if (holding) {
            canAct = false;
            heldActor = actor;
        } else {
            canAct = true;
            heldActor = null;
        }
    }

    public final void setSlotStock(int slot, int amount) {
        int index = findSlot(slot);
        slotTable[index * 3 + 1] = amount;
    }

    public final void setSlotCount(int slot, int amount) {
        int index = findSlot(slot);
        slotTable[index * 3 + 2] = amount;
    }

    public final void addSlotCount(int slot, int amount) {
        int index = findSlot(slot);
        slotTable[index * 3 + 2] += amount;
    }

    /**
     * Turns a base animation id into the variant for the current facing, using the resolve group
     * from getAttackGroup.
     */
    public final void startAction(int anim, int loop) {
        setAnim(resolveAnim(anim, getAttackGroup(anim), params[35]), loop);
    }

    public final void setOffset(int offsetX, int offsetY) {
        routeOffsetX = offsetX;
        routeOffsetY = offsetY;
    }

    /**
     * Writes a full triple at the given index: stock set to the slot's full stock and reserve to
     * weaponStats entry 4 minus that stock. Stats 12 and 60 give stock 12 and reserve 48.
     */
    public final void insertSlot(int slot, int index) {
        int previous = currentSlot;
        // The slot is selected for the duration so the stat lookups use it; this also equips the
        // item and may save, then the previous slot is restored.
        selectSlot(slot);
        int base = index * 3;
        slotTable[base] = slot;
        slotTable[base + 1] = getSlotValue();
        slotTable[base + 2] = GameTables.weaponStats[currentSlot * 5 + 4] - getSlotValue();
        selectSlot(previous);
    }

    /**
     * Applies a hit unless a cooldown runs, the damage is not positive, or the state is immune
     * (kind 24 ignores that last check). Armour scales damage first, then health or armour goes
     * down, sounds play, and the unit either dies or reacts by kind.
     */
    final void dealDamage(Actor attacker, int damage, int kind) {
        if (hitCooldown <= 0 && damage > 0 && (canSpawn() || kind == 24)) {
            if (!hasNoClass()) {
                // The armour percentage cuts damage: 25 percent turns 40 into 30, and 100 percent
                // leaves 0.
                damage = (100 - GameWorld.getArmorReduction(GameWorld.getClassArmor(charClass))) * damage / 100;
            }
            idleFrames = 0;
            if (!GameWorld.godMode && bumpCooldown <= 0 && !GameWorld.isDemoMode()) {
                // While armour in params[7] is positive it takes the whole hit, even one larger
                // than what is left, and health is untouched.
                if (params[7] > 0) {
                    params[7] -= damage;
                } else {
                    params[4] -= damage;
                }
            }
            if (kind == 8) {
                GameWorld.playSound(21);
            } else if (kind != 23 && kind != 4) {
                GameWorld.playSound(20);
            } else {
                GameWorld.playSound(16);
            }
            if (kind == 21 || kind == 3) {
                setShieldTime(16);
            }
            // Death goes to state 54 while hiding, to 130 from states 128 and 129, and to 74
            // otherwise.
            if (params[4] <= 0) {
                params[4] = 0;
                if (isHiding()) {
                    setState(54);
                } else if (state != 128 && state != 129) {
                    setState(74);
                } else {
                    setState(130);
                }
                GameWorld.onPlayerDeath();
            } else {
                // A type 2 attacker whose params[0] is 16 never knocks the unit back.
                boolean knockable = !(attacker.type == 2 && attacker.params[0] == 16);
                if (canReact(kind) && knockable) {
                    switch (kind) {
                        case 0:
                        case 8:
                        case 9:
                        case 10:
                            // Kinds 0, 8, 9 and 10 only flinch the unit, and only when the
                            // cooldown is at exactly zero.
                            if (hitCooldown == 0) {
                                setState(63);
                            }
                            break;
                        case 1:
                        case 4:
                        case 23:
                            {
                                int dirX;
                                int dirY;
                                // For kind 4 the push runs along the attacker's axis: horizontally
                                // it goes in positive X when the unit moves in negative X or
                                // stands still with the attacker on its negative X side, else in
                                // negative X.
                                if (kind == 4) {
                                    if (attacker.isHorizontal()) {
                                        dirX = velX < 0 ? 1 : velX <= 0 && attacker.posX < posX ? 1 : -1;
                                        dirY = 0;
                                    } else {
                                        dirY = velY < 0 ? 1 : -1;
                                        dirX = 0;
                                    }
                                } else if (kind == 23) {
                                    // A harmless type 6 attacker of kind 23 leaves the unit where
                                    // it is.
                                    if (attacker.type == 6 && attacker.isHarmless()) {
                                        break;
                                    }
                                    if (attacker.getSource().posX == attacker.posX) {
                                        dirX = velX < 0 ? 1 : velX <= 0 && attacker.posX < posX ? 1 : -1;
                                        dirY = 0;
                                    } else {
                                        dirY = velY < 0 ? 1 : -1;
                                        dirX = 0;
                                    }
                                } else {
                                    // Kind 1 pushes straight away from the attacker.
                                    dirX = posX - attacker.posX;
                                    dirY = posY - attacker.posY;
                                }
                                // The push direction becomes a velocity of 4608 along its angle;
                                // the unit then faces opposite to its motion, since (dir + 4) % 8
                                // turns 2 into 6.
                                int angle = GLLib.atan2(dirX, dirY);
                                velX = GLLib.toInt(GLLib.cos(angle) * 4608);
                                velY = GLLib.toInt(GLLib.sin(angle) * 4608);
                                setFacing((Actor.directionOf(velX, velY) + 4) % 8);
                                setState(64);
                                break;
                            }
                        case 2:
                        case 16:
                            setState(19);
                            break;
                        case 24:
                            {
                                int dirX;
                                int dirY;
                                // Kind 24 pushes diagonally by the attacker's params[1]; other
                                // values leave a zero direction.
                                switch (attacker.params[1]) {
                                    case 1:
                                        dirX = -1;
                                        dirY = 1;
                                        break;
                                    case 3:
                                        dirX = 1;
                                        dirY = 1;
                                        break;
                                    case 5:
                                        dirX = 1;
                                        dirY = -1;
                                        break;
                                    case 7:
                                        dirX = -1;
                                        dirY = -1;
                                        break;
                                    default:
                                        dirX = 0;
                                        dirY = 0;
                                        break;
                                }
                                int angle = GLLib.atan2(dirY, dirX);
                                velX = GLLib.toInt(GLLib.cos(angle) * 6144);
                                velY = GLLib.toInt(GLLib.sin(angle) * 6144);
                                setFacing((Actor.directionOf(velX, velY) + 4) % 8);
                                setState(65);
                                break;
                            }
                        default:
                            break;
                    }
                }
                // Knockback kinds 1, 4, 23 and 2 give the player an 8-frame cooldown; others give
                // 2.
                if (damage > 0) {
                    if (kind != 1 && kind != 4 && kind != 23 && kind != 2) {
                        setHitCooldown(2);
                    } else {
                        GameWorld.player.setHitCooldown(8);
                    }
                }
            }
        }
    }

    /**
     * Adds to the regen pool and spreads it over about 48 frames: adding 96 gives 2 per frame, and
     * adding 10 gives 0, raised to the minimum of 1.
     */
    public final void addRegen(int amount) {
        params[27] += amount;
        params[28] = params[27] / 48;
        if (params[28] == 0) {
            params[28] = 1;
        }
    }

    /**
     * Keeps oxygen between 0 and 720.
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
     * Only class 1 earns this: value times the tax rate over 100, else 0.
     */
    public final int getTaxBonus(int value) {
        return GameWorld.player.charClass == 1 ? GameWorld.getTaxRate() * value / 100 : 0;
    }

    /**
     * Class 2 scales the value up by the discount rate: rate 10 turns 200 into 220; other classes
     * get the value unchanged.
     */
    public final int getDiscount(int value) {
        return GameWorld.player.charClass == 2 ? (GameWorld.getDiscountRate() + 100) * value / 100 : value;
    }

    /**
     * Class 3 scales the value up by the price bonus rate; getSellPrice uses it for damage.
     */
    public final int getBonusPrice(int value) {
        return GameWorld.player.charClass == 3 ? (GameWorld.getPriceBonusRate() + 100) * value / 100 : value;
    }

    /**
     * The value is mirrored into GameWorld.savedClass, which initLevel reads back.
     */
    public final void setCharClass(int value) {
        charClass = value;
        GameWorld.savedClass = value;
    }

    public final void setCharSub(int value) {
        charSub = value;
        GameWorld.savedSub = value;
    }

    /**
     * Equips the slot's item and saves the weapon group when it changed, is a real group and demo
     * mode is off.
     */
    public final void selectSlot(int slot) {
        currentSlot = slot;
        GameWorld.equipItem(GameWorld.getSlotItem(slot));
        int group = GameWorld.getWeaponGroup(GameWorld.getSlotItem(slot));
        if (GameWorld.savedWeaponGroup != group && group >= 0 && !GameWorld.isDemoMode()) {
            GameWorld.savedWeaponGroup = (byte) group;
            GameWorld.saveData(9);
        }
    }

    /**
     * Mode 0 turns rage on and modes 1 and 2 each grant a constant amount of gold; the mode is
     * saved when it changed outside demo mode.
     */
    public final void setMode(int value) {
        mode = value;
        switch (mode) {
            case 0:
                rageMode = true;
                break;
            case 1:
                addGold(GameWorld.getConstant(25));
                break;
            case 2:
                addGold(GameWorld.getConstant(26));
                break;
            default:
                break;
        }
        if (GameWorld.savedMode != value && !GameWorld.isDemoMode()) {
            GameWorld.savedMode = (byte) value;
            GameWorld.saveData(9);
        }
    }

    public final void addGold(int amount) {
        params[24] += amount;
    }

    public final void addSouls(int amount) {
        params[25] += amount;
    }

    /**
     * Same scan as findSlot, exposed to other classes.
     */
    public final int findSlotIndex(int slot) {
        for (int index = 0; index < 24; index++) {
            if (slot == slotTable[index * 3]) {
                return index;
            }
        }
        return -1;
    }

    final void sendCommand(int value) {
        setBuff(7, value);
    }

    public final boolean isPlayingAction(int anim) {
        return isPlayingAnim(anim, getAttackGroup(anim));
    }

    /**
     * Sets both facing entries; tick resets params[36] to -1 at the start of each frame, so it
     * holds only the facing set during that frame.
     */
    public final void setFacing(int dir) {
        params[35] = dir;
        params[36] = dir;
    }

    /**
     * Changes only the stored facing, not params[36].
     */
    public final void setAnimState(int dir) {
        params[35] = dir;
    }

    /**
     * Same rule as setHitCooldown for the no-damage window: a running cooldown is never extended.
     */
    final void setBumpCooldown(int frames) {
        if (bumpCooldown <= 0 && frames > 0) {
            bumpCooldown = frames;
        }
    }

    /**
     * Energy above the cap of 96000 is clipped.
     */
    public final void setEnergy(int value) {
        params[12] = value;
        if (params[12] >= 96000) {
            params[12] = 96000;
        }
    }

    public final void setShieldTime(int frames) {
        params[37] = frames;
    }

    /**
     * Decides whether a hit of the given kind gets a reaction. In states 3, 5, 72, 73 and 38,
     * knockback kinds 1, 4, 23 and 24 always react. Otherwise kinds 21 and 3 never react, and
     * other kinds react only outside the long list of busy, sequence, hiding and ending states and
     * outside states 39–41.
     */
    final boolean canReact(int kind) {
        return state != 3 && state != 5 && state != 72 && state != 73 && state != 38
                || kind != 4 && kind != 1 && kind != 23 && kind != 24
                ? kind != 21 && kind != 3
                ? state != 62 && state != 69 && state != 70 && state != 72 && state != 73 && state != 3 && state != 5
                && state != 34 && state != 35 && state != 36 && state != 38 && state != 48 && !isSpecialMode()
                && state != 42 && state != 44 && state != 45 && state != 49 && state != 58 && state != 50
                && state != 71 && state != 79 && state != 80 && state != 59 && state != 123 && state != 124
                && state != 125 && state != 93 && state != 115 && state != 96 && state != 97 && state != 51
                && state != 52 && state != 14 && state != 15 && state != 16 && state != 126 && state != 116
                && state != 127 && state != 63 && state != 128 && state != 129 && state != 130 && state != 131
                && state != 75 && state != 53 : false : true;
    }

    public final boolean isGroupFive() {
        return currentSlot == 20 || currentSlot == 21 || currentSlot == 22 || currentSlot == 23;
    }

    /**
     * Returns the first triple whose id is -1, or -1 when all 24 are in use.
     */
    public final int findFreeSlot() {
        for (int index = 0; index < 24; index++) {
            if (slotTable[index * 3] == -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * weaponStats entry 1 for the current slot.
     */
    public final int getSlotWidth() {
        return GameTables.weaponStats[currentSlot * 5 + 1];
    }

    /**
     * Entry 2; tick uses it as the frame count of a timed reload.
     */
    public final int getSlotHeight() {
        return GameTables.weaponStats[currentSlot * 5 + 2];
    }

    /**
     * Requires the current slot to be in the table.
     */
    public final int getSlotStock() {
        int index = findSlot(currentSlot);
        return slotTable[index * 3 + 1];
    }

    public final int getSlotCount() {
        int index = findSlot(currentSlot);
        return slotTable[index * 3 + 2];
    }

    /**
     * Stock plus reserve; zero or less sends tryStartAttack to the empty attack.
     */
    public final int getSlotTotal() {
        return getSlotStock() + getSlotCount();
    }

    public final boolean canMove() {
        return state != 126 && state != 121 && state != 122;
    }

    public final void resetIdleUi() {
        resetToIdle(true);
    }

    final int getDirA() {
        return params[35];
    }

    final int getDirB() {
        return params[36];
    }

    /**
     * In the curve states 26, 29 and 32 the stored facing is used; otherwise the eight-way
     * direction from the Actor base.
     */
    final int getCurDir() {
        return state != 26 && state != 29 && state != 32 ? getDirection8() : params[35];
    }

    public final int getEnergy() {
        return params[12];
    }

    /**
     * Mode 0 starts the blast (state 34) when rage is on and energy is at least 32000. Modes 1 and
     * 2 need gold: mode 1 goes to the summon (state 36) and mode 2 to state 92.
     */
    public final void checkTrigger() {
        switch (mode) {
            case 0:
                if (rageMode && params[12] >= 32000) {
                    setState(34);
                }
                break;
            case 1:
            case 2:
                if (params[24] > 0) {
                    if (isMode1()) {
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
     * When loot can drop, queues one loot-type entry per held item of kinds 7, 8 and 9, takes one
     * entry, removes one of the matching item and spawns it on a random neighbouring tile.
     */
    public final void collectItems() {
        if (GameWorld.canDropLoot()) {
            int total = 0;
            for (int item = 7; item <= 9; item++) {
                total += GameWorld.getItemCount(item);
            }
            if (total != 0) {
                GameWorld.resetQueue(total);
                for (int item = 7; item <= 9; item++) {
                    int count = GameWorld.getItemCount(item);
                    int lootType;
                    // Item 7 becomes loot type 0, item 8 type 3 and item 9 type 1; the same
                    // mapping in reverse decides which item count drops by one.
                    switch (item) {
                        case 7:
                            lootType = 0;
                            break;
                        case 8:
                            lootType = 3;
                            break;
                        case 9:
                            lootType = 1;
                            break;
                        default:
                            lootType = 0;
                            break;
                    }
                    for (int n = 0; n < count; n++) {
                        GameWorld.enqueue(new Integer(lootType));
                    }
                }
                int dropType;
                if (GameWorld.queueSize() > 0) {
                    dropType = (Integer) GameWorld.pollQueue();
                    switch (dropType) {
                        case 0:
                            GameWorld.addItem(7, -1);
                            break;
                        case 1:
                            GameWorld.addItem(9, -1);
                            break;
                        case 3:
                            GameWorld.addItem(8, -1);
                            break;
                        default:
                            break;
                    }
                } else {
                    dropType = -1;
                }
                if (dropType != -1) {
                    int dir = GameWorld.random(0, 7);
                    int col = GLLib.toInt(posX) / 16;
                    int row = GLLib.toInt(posY) / 16;
                    // drop the item on a random neighbouring tile
                    switch (dir) {
                        case 0:
                            row--;
                            break;
                        case 1:
                            col++;
                            row--;
                            break;
                        case 2:
                            col++;
                            break;
                        case 3:
                            col++;
                            row++;
                            break;
                        case 4:
                            row++;
                            break;
                        case 5:
                            col--;
                            row++;
                            break;
                        case 6:
                            col--;
                            break;
                        case 7:
                            col--;
                            row--;
                            break;
                        default:
                            break;
                    }
                    // The drop lands on the centre of the chosen tile, on the unit's layer and at
                    // its draw priority.
                    Actor item = Actor.spawnItem(GLLib.toFixed((col << 4) + 8), GLLib.toFixed((row << 4) + 8), dropType);
                    if (isOnUpperLevel()) {
                        item.setFlag(512);
                    }
                    item.setPriority(getPriority());
                }
            }
        }
    }

    public final boolean hasItem5() {
        return getBuff(5) > 0;
    }

    public final boolean hasItem6() {
        return getBuff(6) > 0;
    }

    public final boolean hasItem7() {
        return getBuff(7) > 0;
    }

    /**
     * Speed buff 6 in fixed point; scaleSpeed adds it to any nonzero speed.
     */
    public final int getHealAmount() {
        return GLLib.toFixed(getBuff(6));
    }

    /**
     * Refills every slot 0–23 in turn: each slot is selected, found or given a free triple,
     * rewritten by insertSlot, and any total it already had is added back as reserve. The slot
     * selected before is restored afterwards unless it was -1.
     */
    public final void rebuildSlots() {
        try {
            int previous = currentSlot;
            for (int slot = 0; slot <= 23; slot++) {
                selectSlot(slot);
                int index = findSlotIndex(currentSlot);
                int reserve;
                if (index == -1) {
                    index = findFreeSlot();
                    reserve = 0;
                } else {
                    reserve = getSlotTotal();
                }
                insertSlot(currentSlot, index);
                if (reserve > 0) {
                    addSlotCount(currentSlot, reserve);
                }
            }
            if (previous != -1) {
                selectSlot(previous);
            }
        } catch (Exception exception) {}
    }

    public final int getGold() {
        return params[24];
    }

    public final int getSouls() {
        return params[25];
    }

    public final boolean isMode0() {
        return mode == 0;
    }

    public final boolean isMode1() {
        return mode == 1;
    }

    public final boolean isMode2() {
        return mode == 2;
    }

    public final int getSlot() {
        return currentSlot;
    }

    public final boolean isNoSlot() {
        return currentSlot == -1;
    }

    public final boolean isGroupOne() {
        return currentSlot == 0 || currentSlot == 1 || currentSlot == 2 || currentSlot == 3;
    }

    public final boolean isGroupTwo() {
        return currentSlot == 4 || currentSlot == 5 || currentSlot == 6 || currentSlot == 7;
    }

    public final boolean isGroupThree() {
        return currentSlot == 8 || currentSlot == 9 || currentSlot == 10 || currentSlot == 11;
    }

    public final boolean isGroupFour() {
        return currentSlot == 12 || currentSlot == 13 || currentSlot == 14 || currentSlot == 15;
    }

    public final boolean isGroupSix() {
        return currentSlot == 16 || currentSlot == 17 || currentSlot == 18 || currentSlot == 19;
    }

    public final boolean isSpecialMode() {
        return state == 39 || state == 40 || state == 41;
    }

    final boolean isBattleMap() {
        return state == 66;
    }

    final boolean isArenaMap() {
        return state == 66;
    }

    /**
     * An odd counter means on, so a shield set to 16 shows on the frames where it reads 15, 13, 11
     * and so on.
     */
    public final boolean isShieldOn() {
        return params[37] % 2 == 1;
    }

    public final boolean isFlashOn() {
        return params[38] % 2 == 1;
    }

    /**
     * Used as the gate for taking hits: dealDamage and the projectile scan in tick skip the unit
     * in every listed state, in the jump sequence states and while the base reports busy.
     */
    final boolean canSpawn() {
        return state != 64 && state != 65 && state != 20 && state != 12 && state != 13 && state != 17 && state != 18
                && state != 19 && state != 24 && !isSequenceState() && state != 74 && state != 94 && state != 95
                && state != 100 && state != 77 && state != 92 && state != 67 && state != 61 && state != 62
                && state != 69 && state != 70 && state != 81 && state != 82 && state != 83 && state != 90
                && state != 91 && state != 111 && state != 112 && state != 66 && state != 114 && state != 113
                && state != 131 && state != 75 && !isBusy();
    }

    public final boolean isSequenceState() {
        return state == 25 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30 || state == 31
                || state == 32 || state == 33;
    }

    public final boolean isEndState() {
        return state == 127 || state == 128 || state == 129 || state == 130 || state == 131;
    }

    public final boolean hasLinkedTarget() {
        return linkedActor != null;
    }

    final boolean isPhaseTwo() {
        return phase == 2;
    }

    /**
     * Restores per-level defaults: view bounds, the stored spawn position in params[19] and [20],
     * permission to act, no shield and no previous state.
     */
    public final void resetFrame() {
        if (frameTag == 9999L) {
            tickTimers();
            decayTimers();
        }
        resetViewBounds();
        params[19] = posX;
        params[20] = posY;
        canAct = true;
        actReady = true;
        setShieldTime(0);
        prevState = -1;
    }

    /**
     * Prepares the unit for a level. The order matters: static timers and energy are reset first,
     * the slot table is cleared before the saved slot is inserted, setMode runs after rage is
     * cleared so mode 0 can switch it back on, and start items are consumed last.
     */
    public final void initLevel() {
        GameWorld.ambientLevel = 80;
        frozen = false;
        resetFrame();
        params[1] = -1;
        slowTime = 0;
        setBoost(0, 0);
        rageMode = false;
        setUnderwater(false);
        params[12] = 96000;
        setBuff(7, 0);
        params[21] = 0;
        params[40] = 0;
        params[26] = 0;
        if (params[26] >= 9) {
            params[26] = 9;
        }
        // Every id becomes -1, so findFreeSlot sees all 24 triples as free.
        for (int n = 0; n < 72; n++) {
            slotTable[n] = -1;
        }
        selectSlot(GameWorld.getSavedValue(0));
        if (!GameWorld.player.isNoSlot()) {
            int found = GameWorld.player.findSlotIndex(GameWorld.player.currentSlot);
            int index = found == -1 ? GameWorld.player.findFreeSlot() : found;
            GameWorld.player.insertSlot(GameWorld.player.currentSlot, index);
            // Saved rounds are added as extra reserve on top of the freshly filled slot.
            int savedAmmo = GameWorld.getSavedAmmo();
            if (savedAmmo > 0) {
                GameWorld.player.addSlotCount(GameWorld.player.currentSlot, savedAmmo);
            }
        }
        GameWorld.player.resetToIdle(true);
        setMode(GameWorld.getSavedValue(1));
        // The sprite pack stays open only around the loads; a failed load is ignored and the pack
        // is closed either way. Level type 4 also loads resource 38.
        GLLib.openPack("/3");
        int resource;
        if (isGroupOne()) {
            resource = 37;
        } else if (isGroupTwo()) {
            resource = 38;
        } else if (isGroupThree()) {
            resource = 35;
        } else if (isGroupFour()) {
            resource = 39;
        } else {
            resource = 0;
        }
        try {
            SpriteAnimator.load(GLLib.loadResource(resource), GLLib.resourceOffset, resource);
            if (GameWorld.getLevelType(GameWorld.levelId) == 4 && resource != 38) {
                SpriteAnimator.load(GLLib.loadResource(38), GLLib.resourceOffset, 38);
            }
        } catch (Exception exception) {}
        GLLib.closePack();
        setCharClass(GameWorld.savedClass);
        setCharSub(GameWorld.savedSub);
        // Stat entries 1 and 2 come from the class tables: the base row without a sub, the full
        // row with one, and fixed values without a class.
        if (hasNoClass()) {
            if (hasNoSub()) {
                params[1] = -1;
            } else {
                params[1] = 1;
            }
            params[2] = 0;
        } else if (hasNoSub()) {
            params[1] = GameTables.classStatsBase[charClass][0];
            params[2] = GameTables.classStatsBase[charClass][1];
        } else {
            params[1] = GameTables.classStats[charClass][0];
            params[2] = GameTables.classStats[charClass][1];
        }
        // Assigned directly so no entry animation runs here.
        state = 2;
        phase = 1;
        ready = true;
        canAct = true;
        extraLives = 3;
        climbDir = -1;
        GameWorld.resetHud();
        // Each start item is consumed once per level: item 11 gives a 100 percent boost, 12 sets
        // buff 5, 13 the speed buff and 10 the armour buff.
        if (GameWorld.getItemCount(11) > 0) {
            GameWorld.addItem(11, -1);
            setBoost(100, GameWorld.getBoostDuration());
        }
        if (GameWorld.getItemCount(12) > 0) {
            GameWorld.addItem(12, -1);
            setBuff(5, 1);
        }
        if (GameWorld.getItemCount(13) > 0) {
            GameWorld.addItem(13, -1);
            setBuff(6, GameWorld.getSpeedItemValue());
        }
        if (GameWorld.getItemCount(10) > 0) {
            GameWorld.addItem(10, -1);
            setBuff(7, GameWorld.getArmorItemValue());
        }
    }

    public final boolean isFrozen() {
        return frozen;
    }

    /**
     * Applies the frame's movement through the base move, then post-processes it: state 59 stops
     * at closed sides and may snap to a tile centre and leave the state, states 3 and 111 snap
     * onto a ladder tile, and the slide from forcedDir sets the next velocity. The chosen values
     * are written back at the end.
     */
    public final void moveAndCollide() {
        int oldX = posX;
        int oldY = posY;
        int oldVx = velX;
        int oldVy = velY;
        int oldOx = pushX;
        int oldOy = pushY;
        // The tile flags are read before the move, so the edge tests below use the tile the unit
        // started on.
        int flags = readTileFlags();
        move(oldOx, oldOy, oldVx, oldVy);
        snapPosition();
        sprite.setPosition(drawX, drawY);
        refreshTiles();
        boolean hitWall;
        if (state != 3 && state != 111) {
            if (state == 59) {
                int col = (oldX >> 8) / 16;
                int row = (oldY >> 8) / 16;
                int dx = 0;
                int dy = 0;
                if (oldVx > 0) {
                    dx = 1;
                } else if (oldVx < 0) {
                    dx = -1;
                }
                if (oldVy > 0) {
                    dy = 1;
                } else if (oldVy < 0) {
                    dy = -1;
                }
                // In state 59 an axis whose side is closed loses its velocity and push.
                if (velX > 0 && !isDirBlocked(2) || velX < 0 && !isDirBlocked(0)) {
                    oldVx = 0;
                    oldOx = 0;
                }
                if (velY > 0 && isTileBlocked(tileFlags[3]) || velY < 0 && isTileBlocked(tileFlags[1])) {
                    oldVy = 0;
                    oldOy = 0;
                }
                // When the tile one step along the motion is type 1 or 12, the position snaps to
                // the centre of the current tile; (col << 4) + 8 << 8 turns column 3 into pixel 56
                // and fixed point 14336.
                if (GameWorld.getTileType(col + dx, row + dy) == 1 || GameWorld.getTileType(dx + col, dy + row) == 12) {
                    oldX = (col << 4) + 8 << 8;
                    oldY = (row << 4) + 8 << 8;
                    // On a tile with a side edge flag, moving into that edge ends the state at 2;
                    // vertical motion there instead switches to state 60 with params[9] set to -1.
                    // Up and down edges work the same way on the other axis.
                    if (!Actor.isUpEdge(flags) && !Actor.isDownEdge(flags)) {
                        if (Actor.isLeftEdge(flags) || Actor.isRightEdge(flags)) {
                            if (oldVx < 0 && Actor.isLeftEdge(flags)) {
                                oldVy = 0;
                                startAction(-1, 1);
                                state = 2;
                                hitWall = false;
                                oldVx = 0;
                                oldOx = 0;
                                oldOy = 0;
                            } else if (oldVx > 0 && Actor.isRightEdge(flags)) {
                                oldVy = 0;
                                startAction(-1, 1);
                                state = 2;
                                hitWall = false;
                                oldVx = 0;
                                oldOx = 0;
                                oldOy = 0;
                            } else if (oldVy != 0) {
                                oldVx = 0;
                                oldVy = 0;
                                oldOx = 0;
                                oldOy = 0;
                                state = 60;
                                params[9] = -1;
                                hitWall = false;
                            } else {
                                hitWall = false;
                            }
                        } else {
                            hitWall = false;
                        }
                    } else if (oldVy < 0 && Actor.isUpEdge(flags)) {
                        oldVy = 0;
                        startAction(-1, 1);
                        state = 2;
                        hitWall = false;
                        oldVx = 0;
                        oldOx = 0;
                        oldOy = 0;
                    } else if (oldVy > 0 && Actor.isDownEdge(flags)) {
                        oldVy = 0;
                        startAction(-1, 1);
                        state = 2;
                        hitWall = false;
                        oldVx = 0;
                        oldOx = 0;
                        oldOy = 0;
                    } else if (oldVx != 0) {
                        oldVy = 0;
                        state = 60;
                        params[9] = -1;
                        hitWall = false;
                        oldVx = 0;
                        oldOx = 0;
                        oldOy = 0;
                    } else {
                        hitWall = false;
                    }
                } else {
                    hitWall = false;
                }
            } else {
                hitWall = false;
            }
        } else if (isOnLadder()) {
            int col = (posX >> 8) / 16;
            int row = (posY >> 8) / 16;
            // On a ladder the unit is centred on the axis it is not climbing: along X when the
            // tile has a side edge and it faces 2 or 6, along Y when it has an up or down edge and
            // faces 0 or 4, and on both otherwise.
            if (!Actor.isLeftEdge(tileFlags[8]) && !Actor.isRightEdge(tileFlags[8])
                    || params[35] != 6 && params[35] != 2) {
                if (!Actor.isUpEdge(tileFlags[8]) && !Actor.isDownEdge(tileFlags[8])
                        || params[35] != 0 && params[35] != 4) {
                    oldX = (col << 4) + 8 << 8;
                    oldY = (row << 4) + 8 << 8;
                } else {
                    oldY = (row << 4) + 8 << 8;
                }
            } else {
                oldX = (col << 4) + 8 << 8;
            }
            setState(58);
            oldOy = 0;
            // hitWall skips the forcedDir slide below, since the ladder snap already zeroed the
            // motion.
            hitWall = true;
            oldOx = 0;
            oldVy = 0;
            oldVx = 0;
        } else {
            hitWall = false;
        }
        if (!hitWall) {
            // The slide from resolveCollision replaces the velocity with full speed along the free
            // direction, clearing the other axis.
            if (forcedDir == 1) {
                oldVy = -getSideSpeed();
                oldVx = 0;
            } else if (forcedDir == 2) {
                oldVy = getSideSpeed();
                oldVx = 0;
            } else if (forcedDir == 3) {
                oldVx = -getStepSpeed();
                oldVy = 0;
            } else if (forcedDir == 4) {
                oldVx = getStepSpeed();
                oldVy = 0;
            }
        }
        velX = oldVx;
        pushX = oldOx;
        velY = oldVy;
        pushY = oldOy;
        posX = oldX;
        posY = oldY;
    }

    /**
     * Tests the next position against the view bounds, barriers and collision tiles, and on a
     * blocked axis either picks a slide direction around the corner or stops that axis. The
     * leading edge of the body box is projected by velocity plus push.
     */
    final void resolveCollision() {
        forcedDir = 0;
        updateBox(1);
        int nextX = posX;
        int nextY = posY;
        int left = bodyBox[0];
        int right = bodyBox[2];
        int top = bodyBox[1];
        int bottom = bodyBox[3];
        int pixelX = nextX >> 8;
        int pixelY = nextY >> 8;
        int leftPx = left >> 8;
        int rightPx = right >> 8;
        int topPx = top >> 8;
        int bottomPx = bottom >> 8;
        boolean outX;
        boolean outY;
        // A zero-width body box is treated as a point and projected from its position; such a
        // point never counts as outside the view bounds.
        if (bodyBox[0] != bodyBox[2]) {
            if (velX != 0) {
                if (velX > 0) {
                    nextX = bodyBox[2] + velX + pushX;
                    outX = nextX >> 8 >= viewBounds[2];
                } else {
                    nextX = bodyBox[0] + velX + pushX;
                    outX = nextX >> 8 <= viewBounds[0];
                }
            } else {
                outX = false;
            }
            if (velY != 0) {
                if (velY > 0) {
                    nextY = bodyBox[3] + velY + pushY;
                    outY = nextY >> 8 >= viewBounds[3];
                } else {
                    nextY = bodyBox[1] + velY + pushY;
                    outY = nextY >> 8 <= viewBounds[1];
                }
            } else {
                outY = false;
            }
        } else {
            nextX += velX + pushX;
            nextY += velY + pushY;
            outY = false;
            outX = false;
        }
        for (int n = 0; n < GameWorld.barrierCount; n++) {
            int[] barrier = GameWorld.barriers[n];
            // A barrier is hit on X if the projected X at either the top or the bottom of the body
            // lies inside it, and on Y if the projected Y at either side does.
            if (GameWorld.contains(nextX, bodyBox[1], barrier) || GameWorld.contains(nextX, bodyBox[3], barrier)) {
                outX = true;
            }
            if (GameWorld.contains(bodyBox[0], nextY, barrier) || GameWorld.contains(bodyBox[2], nextY, barrier)) {
                outY = true;
            }
        }
        int nextPx = nextX >> 8;
        int nextPy = nextY >> 8;
        int topTile = GameWorld.getCollisionAt(nextPx, bodyBox[1] >> 8);
        boolean topBlocked = outX || isTileBlocked(topTile);
        int bottomTile = GameWorld.getCollisionAt(nextPx, bodyBox[3] >> 8);
        boolean blockedX = topBlocked || isTileBlocked(bottomTile);
        int leftTile = GameWorld.getCollisionAt(bodyBox[0] >> 8, nextPy);
        boolean leftBlocked = outY || isTileBlocked(leftTile);
        int rightTile = GameWorld.getCollisionAt(bodyBox[2] >> 8, nextPy);
        boolean rightBlocked = leftBlocked || isTileBlocked(rightTile);
        // bodyBox[0] + bodyBox[2] >> 9 is the box's middle in pixels: left 2560 and right 5120
        // give 7680 >> 9 = 15, between 10 and 20.
        int centerTile = GameWorld.getCollisionAt(bodyBox[2] + bodyBox[0] >> 9, nextPy);
        boolean blockedY = rightBlocked || isTileBlocked(centerTile);
        if (blockedX || blockedY) {
            int vx = velX;
            int vy = velY;
            if (blockedX && vx != 0) {
                if (vy == 0) {
                    if (!isHiding()) {
                        // Outside hiding the probes start from the unit's middle row; while
                        // hiding, the downward probes start at the bottom of the body box and the
                        // upward ones at its top.
                        topPx = pixelY;
                    } else {
                        pixelY = bottomPx;
                    }
                    // look for a free row above or below to slide around the corner
                    boolean upOpen = true;
                    boolean slideUp = false;
                    boolean downOpen = true;
                    boolean slideDown = false;
                    // Probes rows 8 to 72 pixels away in steps of 8; a direction counts only while
                    // its rows stay open at the current column, and it wins when the row at the
                    // projected column is also open. The upward direction is preferred when both
                    // open in the same step.
                    for (int step = 1; step < 10; step++) {
                        int upTile = GameWorld.getCollisionAt(pixelX, topPx - (step << 3));
                        if (upOpen && isTileBlocked(upTile)) {
                            upOpen = false;
                        }
                        int upNextTile = GameWorld.getCollisionAt(nextPx, topPx - (step << 3));
                        if (upOpen && !isTileBlocked(upNextTile)) {
                            slideUp = true;
                        }
                        int downTile = GameWorld.getCollisionAt(pixelX, (step << 3) + pixelY);
                        if (downOpen && isTileBlocked(downTile)) {
                            downOpen = false;
                        }
                        int downNextTile = GameWorld.getCollisionAt(nextPx, (step << 3) + pixelY);
                        if (downOpen && !slideUp && !isTileBlocked(downNextTile)) {
                            slideDown = true;
                        }
                        if (slideUp || slideDown || !upOpen && !downOpen) {
                            break;
                        }
                    }
                    if (slideUp) {
                        forcedDir = 1;
                    } else if (slideDown) {
                        forcedDir = 2;
                    } else {
                        stopHorizontal();
                    }
                } else {
                    stopHorizontal();
                }
            } else if (blockedY && vy != 0) {
                if (vx == 0) {
                    if (!hasLinkedTarget() && !isHiding()) {
                        leftPx = pixelX;
                    } else {
                        pixelX = rightPx;
                    }
                    // look for a free column left or right to slide around the corner
                    boolean leftOpen = true;
                    boolean slideLeft = false;
                    boolean rightOpen = true;
                    boolean slideRight = false;
                    // Same probe along X for a vertical block: columns 8 to 72 pixels to each
                    // side, preferring the negative X side.
                    for (int step = 1; step < 10; step++) {
                        int sideTile = GameWorld.getCollisionAt(leftPx - (step << 3), pixelY);
                        if (leftOpen && isTileBlocked(sideTile)) {
                            leftOpen = false;
                        }
                        int sideNextTile = GameWorld.getCollisionAt(leftPx - (step << 3), nextPy);
                        if (leftOpen && !isTileBlocked(sideNextTile)) {
                            slideLeft = true;
                        }
                        int otherTile = GameWorld.getCollisionAt((step << 3) + pixelX, pixelY);
                        if (rightOpen && isTileBlocked(otherTile)) {
                            rightOpen = false;
                        }
                        int otherNextTile = GameWorld.getCollisionAt((step << 3) + pixelX, nextPy);
                        if (rightOpen && !slideLeft && !isTileBlocked(otherNextTile)) {
                            slideRight = true;
                        }
                        if (slideLeft || slideRight || !leftOpen && !rightOpen) {
                            break;
                        }
                    }
                    if (slideLeft) {
                        forcedDir = 3;
                    } else if (slideRight) {
                        forcedDir = 4;
                    } else {
                        stopVertical();
                    }
                } else {
                    stopVertical();
                }
            }
            // Blocked on both axes stops the unit fully and cancels any slide.
            if (blockedX && blockedY) {
                stopMoving();
                forcedDir = 0;
            }
            if (!keepTarget) {
                if (blockedX) {
                    velX = 0;
                }
                if (blockedY) {
                    velY = 0;
                }
                forcedDir = 0;
            }
        }
    }

    public final boolean isHiding() {
        return state == 51 || state == 52 || state == 53 || state == 54;
    }

    public final boolean isSpawnState() {
        return state == 15 || state == 14 || state == 16;
    }

    final boolean isNotTrapped() {
        return state != 17 && state != 18 && state != 92;
    }

    public final boolean isSkillState() {
        return state == 46 || state == 47 || state == 48;
    }

    public final boolean isStaminaFull() {
        return params[16] >= getMaxHealth();
    }

    public final int getStamina() {
        return params[16];
    }

    public final boolean isAttackCombo() {
        return state == 42 || state == 43 || state == 44;
    }

    public final boolean isSecondaryFull() {
        return params[14] >= getMaxHealth();
    }

    public final int getSecondary() {
        return params[14];
    }

    /**
     * Runs the entry work for newState and only then stores it, so the code below still sees the
     * old state (state 74 records it as prevState and state 72 checks it). Leaving states 118–121
     * while the screen is in mode -5 first switches the screen mode.
     */
    public final void setState(int newState) {
        if ((isBusyState() || isSpecialState2()) && newState != 120 && newState != 118 && newState != 119
                && newState != 121 && GameWorld.screenMode == -5) {
            GameWorld.changeMode(-4, -2, false);
        }
        switch (newState) {
            case 1:
            case 2:
                // States 1 and 2 pick the standing animation for the current group and stop all
                // motion.
                if (isNoSlot()) {
                    startAction(3, -1);
                } else if (isGroupOne()) {
                    startAction(8, -1);
                } else if (isGroupTwo()) {
                    startAction(13, -1);
                } else if (isGroupThree()) {
                    startAction(277, -1);
                } else if (isGroupFour()) {
                    startAction(317, -1);
                } else if (isGroupSix()) {
                    startAction(352, -1);
                } else if (isGroupFive()) {
                    startAction(393, -1);
                }
                stopMoving();
                break;
            case 3:
                playAnim();
                break;
            case 4:
                startAction(183, 1);
                break;
            case 5:
                // The dash starts at 1024 per axis in the facing direction and is moved
                // immediately, so the first step happens on the frame it is entered.
                GameWorld.playSound(47);
                stopMoving();
                startAction(203, 1);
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
                resolveCollision();
                moveAndCollide();
                break;
            case 6:
                handleAction();
                break;
            case 7:
                stateTimer = 0;
                // Strafing restarts its timer and, with a target, faces it and plays the group's
                // swing animation.
                if (target != null) {
                    faceTarget(target);
                    playSwing();
                }
                break;
            case 8:
                startAction(522, -1);
                stopMoving();
                break;
            case 9:
                setAnimState(0);
                startAction(523, -1);
                break;
            case 10:
                startAction(525, 1);
                stopMoving();
                break;
            case 12:
                startAction(211, -1);
                stopMoving();
                break;
            case 14:
                handleDrop();
                stateTimer = 0;
                break;
            case 15:
                setAnim(546, -1);
                stopMoving();
                GameWorld.scrollLock = 0;
                break;
            case 16:
                setAnim(540, 1);
                stopMoving();
                break;
            case 17:
                startAction(118, -1);
                stopMoving();
                break;
            case 18:
                startAction(133, 1);
                stopMoving();
                break;
            case 19:
                startAction(327, 1);
                stopMoving();
                break;
            case 20:
                startAction(332, 1);
                break;
            case 21:
                stopMoving();
                startAction(450, 1);
                GameWorld.playSound(22);
                break;
            case 22:
                startAction(453, -1);
                break;
            case 23:
                stopMoving();
                startAction(456, 1);
                GameWorld.playSound(22);
                break;
            case 24:
                {
                    startAction(327, 1);
                    stopMoving();
                    // Searches downward from the row below for the first type 1 or 12 tile, then
                    // spreads the drop evenly over the transition frames.
                    int frames = getTransitionFrames();
                    int col = GLLib.toInt(posX) / 16;
                    int row = GLLib.toInt(posY) / 16;
                    int tile;
                    do {
                        row++;
                        tile = GameWorld.getTileType(col, row);
                    } while (tile != 1 && tile != 12);
                    int groundY = GLLib.toFixed((row << 4) + 8);
                    velY = (groundY - posY) / frames;
                    // A drop at or beyond speedLimit is fatal: from y 100 px to the centre of row
                    // 16 at 264 px is 164 px, which is 41984 in fixed point and beyond the default
                    // 40960, so health is set to 0 and landing runs the death handling.
                    if (groundY - posY >= speedLimit) {
                        fallPending = true;
                        params[4] = 0;
                        break;
                    }
                    fallPending = false;
                    break;
                }
            case 25:
                startAction(465, 1);
                stopMoving();
                break;
            case 26:
                startAction(468, 1);
                // States 26, 29 and 32 compute their curve on entry, so route offsets must be set
                // before them.
                computeRoute(6);
                break;
            case 27:
                startAction(471, 1);
                break;
            case 28:
                startAction(474, 1);
                stopMoving();
                break;
            case 29:
                startAction(477, 1);
                computeRoute(7);
                break;
            case 30:
                startAction(480, 1);
                break;
            case 31:
                startAction(474, 1);
                stopMoving();
                break;
            case 32:
                startAction(477, 1);
                computeRoute(8);
                break;
            case 33:
                startAction(480, 1);
                break;
            case 34:
                startAction(498, 1);
                break;
            case 35:
                startAction(544, 1);
                break;
            case 36:
                startAction(513, 1);
                break;
            case 39:
                startAction(287, 1);
                // The minion sequence spawns the companion on 39 and steers it on 40; state 41
                // needs the companion already present.
                spawnMinion();
                break;
            case 40:
                startAction(292, 1);
                commandMinion();
                break;
            case 41:
                {
                    startAction(297, 1);
                    int anim = companion.resolveAnim(10, 0, params[35]);
                    companion.setAnim(anim, 1);
                    break;
                }
            case 42:
                startAction(504, 1);
                GameWorld.playSound(39);
                break;
            case 43:
                startAction(507, 1);
                break;
            case 44:
                startAction(510, 1);
                break;
            case 45:
                if (isGroupOne()) {
                    startAction(262, 1);
                    break;
                }
                if (isGroupTwo()) {
                    startAction(267, 1);
                    break;
                }
                if (isGroupThree()) {
                    startAction(272, 1);
                    break;
                }
                if (isGroupSix()) {
                    startAction(347, 1);
                }
                break;
            case 46:
                applyUpgrade(46);
                setDirByState();
                // The combo step is reset to 3 on entry, so continuing needs a new press during
                // this stage.
                comboStep = 3;
                GameWorld.playSound(16);
                break;
            case 47:
                applyUpgrade(47);
                setDirByState();
                comboStep = 3;
                GameWorld.playSound(16);
                break;
            case 48:
                applyUpgrade(48);
                GameWorld.playSound(16);
                break;
            case 49:
                if (isNoSlot()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupOne()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupTwo()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupThree()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupFour()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupSix()) {
                    startAction(501, 1);
                    break;
                }
                if (isGroupFive()) {
                    startAction(501, 1);
                }
                break;
            case 51:
                stopMoving();
                updateDirection(492, -1);
                break;
            case 52:
                updateDirection(495, -1);
                break;
            case 53:
                stopMoving();
                break;
            case 54:
                startAction(492, 1);
                break;
            case 55:
                startAction(-1, -1);
                break;
            case 56:
                startAction(-1, 1);
                break;
            case 57:
                startAction(-1, -1);
                break;
            case 58:
                {
                    readTileFlags();
                    startAction(-1, -1);
                    break;
                }
            case 59:
                startAction(-1, -1);
                break;
            // State 63 has no break, so after stopping it falls into 64 and shares its animation;
            // state 64 keeps the knockback velocity dealDamage set.
            case 63:
                stopMoving();
            case 64:
                if (isNoSlot()) {
                    startAction(88, 1);
                } else if (isGroupOne()) {
                    startAction(88, 1);
                } else if (isGroupTwo()) {
                    startAction(88, 1);
                } else if (isGroupThree()) {
                    startAction(88, 1);
                } else if (isGroupFour()) {
                    startAction(88, 1);
                } else if (isGroupSix()) {
                    startAction(88, 1);
                } else if (isGroupFive()) {
                    startAction(88, 1);
                }
                break;
            case 65:
                startAction(327, 1);
                break;
            case 67:
                startAction(-1, -1);
                GameWorld.scrollLock = 0;
                break;
            case 72:
                {
                    stopMoving();
                    readTileFlags();
                    // On a ladder the reload moves slower and uses the climbing animation; the
                    // state check reads the old state.
                    if (isOnLadder() && state != 125) {
                        moveSpeed = 5120;
                        startAction(-1, 1);
                        break;
                    }
                    moveSpeed = 12800;
                    if (isGroupOne()) {
                        startAction(168, -1);
                        break;
                    }
                    if (isGroupTwo()) {
                        startAction(173, -1);
                        break;
                    }
                    if (isGroupThree()) {
                        startAction(173, -1);
                        break;
                    }
                    if (isGroupSix()) {
                        startAction(377, -1);
                    }
                    break;
                }
            case 73:
                handleMenuAction();
                break;
            case 74:
                startAction(158, 1);
                // Recorded before state is overwritten, so it holds the state the unit died in.
                prevState = state;
                params[4] = 0;
                break;
            case 75:
                stopMoving();
                if (isHiding()) {
                    updateDirection(492, -1);
                    break;
                }
                startAction(3, -1);
                break;
            case 76:
                // Faces the next path point before the path-follow state begins.
                setFacing(Actor.angleToDir(GLLib.atan2(pathPoint.x - posX, pathPoint.y - posY)));
                startAction(58, -1);
                break;
            case 81:
                stopMoving();
                setFlag(512);
                startAction(-1, 1);
                break;
            case 82:
                stopMoving();
                setFlag(512);
                startAction(-1, 1);
                break;
            case 83:
                stopMoving();
                setFlag(512);
                startAction(-1, 1);
                break;
            case 86:
                stopMoving();
                break;
            case 89:
                startAction(-1, -1);
                break;
            case 90:
                stopMoving();
                startAction(-1, 1);
                break;
            case 91:
                stopMoving();
                startAction(-1, 1);
                break;
            case 92:
                stopMoving();
                startAction(188, 1);
                break;
            case 107:
                stopMoving();
                startAction(-1, 1);
                break;
            case 108:
                stopMoving();
                startAction(-1, 1);
                break;
            case 109:
                stopMoving();
                startAction(-1, 1);
                break;
            case 117:
                GameWorld.showScreen(11);
                break;
            case 118:
                startAction(-1, 1);
                break;
            case 119:
                startAction(-1, 1);
                break;
            case 120:
                startAction(-1, -1);
                break;
            case 127:
                startAction(237, 1);
                break;
            case 128:
                startAction(242, -1);
                stopMoving();
                GameWorld.scrollLock = 0;
                break;
            case 129:
                startAction(252, 1);
                break;
            case 130:
                params[4] = 0;
                startAction(247, 1);
                break;
            case 131:
                startAction(257, 1);
                GameWorld.scrollLock = 1;
                break;
            default:
                break;
        }
        state = newState;
    }

    @Override
    public final void tick(boolean cullOffscreen) {
        beginUpdate();
        tickTimers();
        updateStatus();
        lastY = posY;
        decayTimers();
        // In slow motion every sprite, including the shared heal effects, is advanced by the frame
        // delta.
        if (isSlowMotion()) {
            if (sprite != null) {
                sprite.advance(GameWorld.frameDelta);
            }
            if (effectSprite != null) {
                effectSprite.advance(GameWorld.frameDelta);
            }
            if (overlaySprite != null) {
                overlaySprite.advance(GameWorld.frameDelta);
            }
            if (trailSprite != null) {
                trailSprite.advance(GameWorld.frameDelta);
            }
            if (healEffect != null) {
                healEffect.advance(GameWorld.frameDelta);
            }
            if (healGlowEffect != null) {
                healGlowEffect.advance(GameWorld.frameDelta);
            }
        }
        if (GameWorld.dialog == null || !GameWorld.dialog.isOpen() || isBattleMap()) {
            if (indicator != null) {
                indicator.update();
                if (!indicator.isRunning()) {
                    indicator = null;
                }
            }
            if (!ready) {
                GameWorld.clearKey(16010);
            }
            // Both cooldowns count down here and are kept at zero once they reach it.
            if (--hitCooldown <= 0) {
                hitCooldown = 0;
            }
            if (--bumpCooldown <= 0) {
                bumpCooldown = 0;
            }
            if ((!cullOffscreen || isOnScreen()) && !GameWorld.cutsceneActive) {
                params[36] = -1;
                // Groups four and five and the empty slot have no reload.
                if (!isNoSlot() && !isGroupFive() && !isGroupFour()) {
                    boolean reload;
                    // An idle reload needs state 2 or 6, no target, reserve left and stock below
                    // full, and must hold for 32 frames in a row.
                    if (state != 2 && state != 6 || target != null || getSlotCount() <= 0
                            || getSlotStock() >= getSlotValue()) {
                        reload = false;
                    } else {
                        reload = true;
                    }
                    // An empty stock with reserve left forces a reload at once, except in the
                    // listed states.
                    boolean empty = state != 0 && state != 72 && state != 73 && state != 38 && state != 74
                            && state != 24 && !isSpawnState() && state != 127 && state != 128 && state != 130
                            && state != 131 && state != 17 && state != 18 && state != 12 && state != 13
                            && state != 5 && state != 34 && getSlotCount() > 0 && getSlotStock() <= 0;
                    if (reload) {
                        if (++idleFrames >= 32) {
                            reload = true;
                        } else {
                            reload = false;
                        }
                    } else {
                        idleFrames = 0;
                    }
                    if (reload || empty) {
                        GameWorld.playSound(32);
                        // In the listed states the reload happens instantly through collectSlot;
                        // otherwise the unit stops and enters state 72 with a countdown of the
                        // slot's height entry, remembering 125, 58 or 2 to return to.
                        if (state != 125 && state != 127 && state != 128 && state != 129 && state != 131
                                && state != 8 && state != 9 && state != 11 && state != 64 && state != 65) {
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
                            params[32] = getSlotHeight();
                        } else {
                            collectSlot();
                        }
                    }
                }
                if (canSpawn()) {
                    for (int n = 0; n < GameWorld.projectileCount; n++) {
                        Actor projectile = GameWorld.projectiles[n];
                        // Only the listed projectile kinds can hit, and kind 7 is ignored during
                        // the jump sequences and the dash.
                        if (projectile != null && projectile.state != 2 && (projectile.params[0] == 8
                                || projectile.params[0] == 5 || projectile.params[0] == 16
                                || projectile.params[0] == 9 || projectile.params[0] == 11
                                || projectile.params[0] == 20 || projectile.params[0] == 21
                                || projectile.params[0] == 22 || projectile.params[0] == 23
                                || projectile.params[0] == 7 || projectile.params[0] == 29)
                                && (projectile.params[0] != 7 || !isSequenceState() && state != 5)) {
                            // Kinds 29 and 7 test a fresh copy of their hurt box against the
                            // unit's bounds box and record the player's position in params[5] and
                            // [6]; the rest test overlap with the unit's hurt box. Either way a
                            // hit sets the projectile's state to 2 so it cannot hit again.
                            if (projectile.params[0] != 29 && projectile.params[0] != 7) {
                                if (GameWorld.overlaps(projectile, hurtBox)) {
                                    dealDamage(projectile, Actor.damageOf(projectile.params[0]), 0);
                                    projectile.state = 2;
                                }
                            } else {
                                projectile.hurtBox = GameWorld.copyBox(projectile.hurtBox);
                                projectile.updateBox(0);
                                if (GameWorld.intersects(projectile.hurtBox, boundsBox)) {
                                    dealDamage(projectile, Actor.damageOf(projectile.params[0]), 0);
                                    projectile.params[5] = GameWorld.player.posX;
                                    projectile.params[6] = GameWorld.player.posY;
                                    projectile.state = 2;
                                }
                            }
                        }
                    }
                }
                if ((state != 2 || state == 2 && isPlayingAction(-1)) && state != 6 && state != 9 && state != 7
                        && state != 38 && state != 11 && state != 63 && state != 58 && !isTransition()) {
                    GameWorld.refreshTargeting();
                }
                if (state != 120) {
                    // Targeting runs on the battle map, or outside the long list of sequence,
                    // special and ending states while the slot has rounds and is a firing group;
                    // otherwise the target is dropped unless the unit is in states 17, 18 or 92.
                    if (isBattleMap() || !(state == 0 || state == 12 || state == 13 || state == 5 || state == 17
                            || state == 18 || state == 35 || state == 36 || state == 92 || state == 25 || state == 26
                            || state == 27 || state == 28 || state == 29 || state == 30 || state == 31 || state == 32
                            || state == 33 || state == 20 || state == 70 || state == 62 || state == 67 || state == 104
                            || state == 78 || state == 79 || state == 80 || state == 113 || state == 114
                            || state == 115 || state == 111 || state == 112 || state == 122 || state == 127
                            || state == 130 || state == 131 || isTransition() || getSlotTotal() <= 0 || isHiding()
                            || isSpawnState() || isNoSlot() || isGroupFour() || isGroupFive())) {
                        if (target != null && !target.hasStatus(0) || target == null || !isValidTarget(target)) {
                            lockedTargetStamp = -1;
                        }
                        if (lockedTargetStamp != -1) {
                            targetDir = aimAt(target, 0, 0);
                        } else {
                            Actor previous = null;
                            if (target != null) {
                                previous = target;
                            } else {
                                GameWorld.refreshTargeting();
                            }
                            if (!hasAmmo() || target != null && (!target.hasStatus(0) || !isValidTarget(target))) {
                                target = null;
                            }
                            // Search radius is 256, 112 for group three and 80 on the battle map.
                            // A candidate within range becomes the target only when there is none,
                            // the current one is invalid or hasAmmo is false; the range then
                            // shrinks to its distance, so later candidates must be closer.
                            int range = 256;
                            if (isGroupThree()) {
                                range = 112;
                            }
                            if (isBattleMap()) {
                                range = 80;
                            }
                            for (int n = 0; n < GameWorld.actorCount; n++) {
                                Actor candidate = GameWorld.actors[n];
                                if (candidate != null && isValidTarget(candidate)) {
                                    int fromX = posX;
                                    int fromY = posY;
                                    if (isBattleMap()) {
                                        fromX = GameWorld.cameraX + 160 << 8;
                                        fromY = GameWorld.cameraY + 120 << 8;
                                    }
                                    int distance = GameWorld.distance(candidate.posX, candidate.posY, fromX, fromY);
                                    if (distance > range) {
                                        distance = -1;
                                    } else {
                                        int maxAngle = GLLib.degreesToAngle(180);
                                        candidateDir = aimAt(candidate, 0, 0);
                                        if (!isBattleMap()
                                                && GLLib.atan2(GLLib.getAngleDelta(0), GLLib.getAngleDelta(0)) > maxAngle) {
                                            distance = -1;
                                        }
                                    }
                                    if (distance != -1 && (!hasAmmo() || target == null || !isValidTarget(target))) {
                                        target = candidate;
                                        targetDir = candidateDir;
                                        range = distance;
                                    }
                                    // Keeps the aim angle of the current target up to date even
                                    // when no switch happens.
                                    if (target == candidate) {
                                        targetDir = candidateDir;
                                    }
                                }
                            }
                            if (target != null && previous != target) {
                                GameWorld.refreshTargeting();
                            }
                        }
                    } else if (isNotTrapped()) {
                        target = null;
                    }
                }
                updateEffects();
                // The slide direction survives only in the walking and strafing states.
                if (state != 3 && state != 7) {
                    forcedDir = 0;
                }
                // With rage on, energy climbs by 100 per frame, or 200 while firing at a target,
                // up to 96000; from empty, the 32000 needed for the blast takes 320 frames at the
                // slower rate.
                if (rageMode && params[12] < 96000) {
                    if (state == 38 && target != null) {
                        addEnergy(200);
                    } else {
                        addEnergy(100);
                    }
                }
                if (state != 74 && params[4] != 0) {
                    // The low-health flag is set at one fifth of maximum or below.
                    if (params[4] <= params[3] / 5) {
                        lowHealth = true;
                    } else {
                        lowHealth = false;
                    }
                    // Every 16 frames class 4 adds its regen rate to the pool and sets the
                    // per-frame step to the whole pool, so it is all applied on the next lines at
                    // once.
                    if (params[4] < params[3] && GLLib.frameCount % 16 == 0) {
                        int pool = params[27];
                        int regen = 0;
                        if (GameWorld.player.charClass == 4) {
                            regen = GameWorld.getRegenRate();
                        }
                        if (regen > 0 && params[4] + regen >= params[3]) {
                            GameWorld.playSound(19);
                        }
                        params[27] = pool + regen;
                        params[28] = params[27];
                    }
                    // Moves one step from the pool into health, clamps at maximum and empties the
                    // pool when health is full or it ran below zero.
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
                // Oxygen drops by one per frame, so a full 720 lasts 720 frames; at zero health
                // drops by 10 per frame (not in god mode) until death.
                if (underwater && state != 74) {
                    addOxygen(-1);
                    if (GLLib.frameCount % 10 == 0) {
                        GameWorld.showAirWarning();
                    }
                    if (params[13] <= 0) {
                        if (!GameWorld.godMode) {
                            params[4] -= 10;
                        }
                        if (params[4] <= 0) {
                            setState(74);
                            GameWorld.playSound(20);
                        }
                    }
                }
                // Group four's gauge waits for its countdown, then each frame gains 2 in state 43
                // and loses 1 otherwise.
                if (isGroupFour() && --params[15] < 0) {
                    if (state == 43) {
                        addSecondaryStamina(2);
                    } else {
                        addSecondaryStamina(-1);
                    }
                }
                // Group five's gauge gains 2 per frame in states 46–48 and otherwise drains at its
                // item's rate.
                if (isGroupFive() && --params[17] < 0) {
                    if (isSkillState()) {
                        addStamina(2);
                    } else {
                        addStamina(-GameWorld.getDrainRate(GameWorld.getSlotItem(currentSlot)));
                    }
                }
                // At a quarter of maximum health or below, one potion is used per frame, trying
                // items 0 to 3 in order; the heal is a percentage of params[3], capped at maximum.
                if (params[4] != 0 && params[4] <= params[3] / 4) {
                    int total = 0;
                    for (int item = 0; item <= 3; item++) {
                        total += GameWorld.getItemCount(item);
                    }
                    if (total != 0) {
                        boolean used = true;
                        if (GameWorld.getItemCount(0) > 0) {
                            GameWorld.addItem(0, -1);
                            int heal = params[3] * GameWorld.getSmallPotionHeal() / 100;
                            params[4] = heal + params[4];
                        } else if (GameWorld.getItemCount(1) > 0) {
                            GameWorld.addItem(1, -1);
                            int heal = params[3] * GameWorld.getMediumPotionHeal() / 100;
                            params[4] = heal + params[4];
                        } else if (GameWorld.getItemCount(2) > 0) {
                            GameWorld.addItem(2, -1);
                            int heal = params[3] * GameWorld.getLargePotionHeal() / 100;
                            params[4] = heal + params[4];
                        } else if (GameWorld.getItemCount(3) > 0) {
                            GameWorld.addItem(3, -1);
                            int heal = params[3] * GameWorld.getMaxPotionHeal() / 100;
                            params[4] = heal + params[4];
                            setBumpCooldown(GameWorld.getMaxPotionGuard());
                        } else {
                            used = false;
                        }
                        if (params[4] >= params[3]) {
                            params[4] = params[3];
                        }
                        if (used) {
                            GameWorld.playSound(19);
                            if (healEffect == null) {
                                healEffect = new SpriteAnimator(GameWorld.spriteSets[4], 0, 0);
                            }
                            healEffect.setAnim(81, 1);
                            if (healGlowEffect == null) {
                                healGlowEffect = new SpriteAnimator(GameWorld.spriteSets[4], 0, 0);
                            }
                            healGlowEffect.setAnim(80, 1);
                        }
                    }
                }
                lastY = 0;
                switch (state) {
                    case 0:
                        initLevel();
                        break;
                    case 2:
                    case 8:
                        {
                            moveSpeed = 12800;
                            boolean pressed = tryConsumePress();
                            // Group five, or a slot with nothing left, needs a fresh press to
                            // attack; other slots fire while the key is held.
                            if ((isGroupFive() || getSlotTotal() <= 0 && !isNoSlot()) ? isJustPressed() : pressed) {
                                if (finishTarget != null) {
                                    setState(49);
                                } else if (!isNoSlot()) {
                                    GameWorld.clearKey(16416);
                                    if (state == 8) {
                                        setState(9);
                                    } else {
                                        tryStartAttack(state);
                                    }
                                }
                            } else if (state != 8 && !frozen && GameWorld.isKeyDown(16010)) {
                                GameWorld.refreshTargeting();
                                readTileFlags();
                                // A double tap of key mask 16010 dashes; a single hold walks when
                                // the tile under the unit can be stood on.
                                if (!frozen && GameWorld.isKeyDoubleTapped(16010)) {
                                    applyDirectionalInput();
                                    setState(5);
                                    break;
                                }
                                if (isWalkable(tileFlags[8])) {
                                    applyDirectionalInput();
                                    startAction(58, -1);
                                    setState(3);
                                }
                            } else {
                                // Key mask 524288 also dashes, and key 1 tries the mode's special
                                // through checkTrigger.
                                if (GameWorld.isKeyPressed(524288)) {
                                    applyDirectionalInput();
                                    setState(5);
                                    break;
                                }
                                if (GameWorld.isKeyPressed(1)) {
                                    checkTrigger();
                                }
                            }
                            // Having a target turns standing into aiming: state 8 goes to 9 and
                            // state 2 to 6.
                            if (target != null) {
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
                            moveSpeed = 12800;
                            handleMove(2);
                            if (tryConsumePress() && !isNoSlot()) {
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
                            // The dash adds a push of 1024 toward the facing on the axis that has
                            // velocity; facings 0, 1 and 7 push in negative Y, and 6, 5 and 7 in
                            // negative X.
                            int dir = params[35];
                            if (velY != 0) {
                                if (dir != 0 && dir != 7 && dir != 1) {
                                    if (dir == 4 || dir == 5 || dir == 3) {
                                        pushY = 1024;
                                    }
                                } else {
                                    pushY = -1024;
                                }
                            } else if (velX != 0) {
                                if (dir != 6 && dir != 7 && dir != 5) {
                                    if (dir == 2 || dir == 1 || dir == 3) {
                                        pushX = 1024;
                                    }
                                } else {
                                    pushX = -1024;
                                }
                            }
                            if (platform != null && platform.type == 4 && platform.isMoving()) {
                                velX += platform.velX / 2;
                                velY += platform.velY / 2;
                            } else if (platform != null && platform.type == 104 && platform.isLifting()) {
                                velY += platform.velY / 2;
                            }
                            // Each axis is capped so velocity plus push stays at 3072: a velocity
                            // of 4000 with a push of 1024 becomes 2048.
                            if (velX < -3072 || velX > 3072) {
                                velX = (velX < 0 ? -3072 : 3072) - pushX;
                            }
                            if (velY < -3072 || velY > 3072) {
                                velY = (velY < 0 ? -3072 : 3072) - pushY;
                            }
                            if (frozen) {
                                stopMoving();
                            }
                            resolveCollision();
                            moveAndCollide();
                            break;
                        }
                    case 6:
                    case 9:
                        if (target != null) {
                            faceTarget(target);
                            handleAction();
                        }
                        if (tryConsumePress()) {
                            if (finishTarget != null) {
                                setState(49);
                                break;
                            }
                            tryStartAttack(state);
                            break;
                        }
                        // With a target, walking goes to strafing (7) when the target is an enemy
                        // type, otherwise to plain walking (3).
                        if (state != 9 && !frozen && GameWorld.isKeyDown(16010)) {
                            readTileFlags();
                            if (!frozen && GameWorld.isKeyDoubleTapped(16010)) {
                                applyDirectionalInput();
                                setState(5);
                                break;
                            }
                            if (isWalkable(tileFlags[8])) {
                                applyDirectionalInput();
                                if (target != null && Actor.isEnemyType(target.type)) {
                                    setState(7);
                                    break;
                                }
                                setState(3);
                            }
                            break;
                        }
                        if (GameWorld.isKeyPressed(524288)) {
                            applyDirectionalInput();
                            setState(5);
                            break;
                        }
                        if (GameWorld.isKeyPressed(1)) {
                            checkTrigger();
                        }
                        break;
                    case 7:
                        {
                            moveSpeed = 12800;
                            handleMove(6);
                            if (target != null) {
                                faceTarget(target);
                                playSwing();
                            }
                            if (isJustPressed()) {
                                tryStartAttack(6);
                            }
                            // Strafing holds while less than 300 units of frame time have passed
                            // and status 3 is set; otherwise it drops to walking.
                            stateTimer += GLLib.frameTime;
                            if (stateTimer < 300 && hasStatus(3)) {
                                break;
                            }
                            setState(3);
                            break;
                        }
                    case 10:
                        if (isAnimFinished()) {
                            // After the unequip animation the unit holds no slot and waits in
                            // state 8.
                            selectSlot(-1);
                            setState(8);
                        }
                        break;
                    case 11:
                    case 38:
                        if (isPlayingAction(3)) {
                            setState(2);
                            break;
                        }
                        // On the last frame, a held press with stock left fires again; otherwise
                        // the remembered state is restored, defaulting to 2.
                        if (getFrame() == getFrameCount() - 1) {
                            if (tryConsumePress() && getSlotStock() > 0) {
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
                        if (target != null) {
                            moveDir = aimAt(target, 0, 0);
                        }
                        updateBox(2);
                        // A projectile is fired each frame the attack box is active. Type 1
                        // targets are aimed at GameWorld.aimActor unless the box already overlaps
                        // them, and a target outside the facing arc is fired at along the facing.
                        // The projectile is put on layer 0x200, the same bit as flag 512, when
                        // either side is on the upper layer.
                        if (!GameWorld.isEmpty(attackBox)) {
                            int angle = moveDir;
                            if (target != null && target.type == 1) {
                                angle = GLLib.atan2(GameWorld.aimActor.posX - attackBox[0], GameWorld.aimActor.posY - attackBox[1]);
                                if (GameWorld.intersects(attackBox, target.hurtBox)) {
                                    angle = Actor.dirToAngle(params[35]);
                                }
                            }
                            if (target != null && !isInRange(target)) {
                                angle = Actor.dirToAngle(params[35]);
                            }
                            (target != null && (target.hasFlag(512) || hasFlag(512))
                                    ? GameWorld.spawnProjectile(getPathType(), angle, attackBox[0], attackBox[1], getElevation(), posX, posY, true, 0, flags | 0x200, target)
                                    : GameWorld.spawnProjectile(getPathType(), angle, attackBox[0], attackBox[1], getElevation(), posX, posY, true, 0, flags, target)).owner = this;
                            // Each shot takes one step of stock.
                            addSlotStock(currentSlot, -getSlotStep());
                        }
                        break;
                    case 14:
                        {
                            handleMove(15);
                            // On a mount whose params[3] is 2, after 32 frames the unit faces 4
                            // and falls (state 24) with the default fall limit, leaving the
                            // platform and locking the scroll.
                            if (mountActor != null && mountActor.params[3] == 2 && stateTimer++ > 32) {
                                setFacing(4);
                                setSpeedLimit(0);
                                setState(24);
                                platform = null;
                                GameWorld.scrollLock = 1;
                            }
                            break;
                        }
                    case 15:
                        if (!GameWorld.isKeyDown(4096) && !GameWorld.isKeyDown(8192)) {
                            // While idle on such a mount, each frame has a 25 in 100 chance of
                            // entering state 16.
                            if (mountActor != null && mountActor.params[3] == 2 && GameWorld.random(0, 100) < 25) {
                                setState(16);
                            }
                            break;
                        }
                        applyDirectionalInput();
                        setState(14);
                        break;
                    case 16:
                        if (isAnimFinished()) {
                            setState(15);
                        }
                        break;
                    case 17:
                        // The grab waits while the target is alive and in state 21, then releases
                        // it.
                        if (!Actor.isDead(target) && target.state == 21) {
                            break;
                        }
                        target = null;
                        setState(2);
                        break;
                    case 18:
                        updateBox(2);
                        if (target != null) {
                            target.holdBy(this);
                            GameWorld.playSound(23);
                        }
                        if (isAnimFinished()) {
                            GameWorld.refreshTargeting();
                            setState(2);
                            target = null;
                        }
                        break;
                    case 19:
                        if (sprite.isFinished()) {
                            stopMoving();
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
                            // The search starts at the current row, so a unit already on a ground
                            // tile lands where it is.
                            int col = GLLib.toInt(posX) / 16;
                            int row = GLLib.toInt(posY) / 16;
                            while (true) {
                                int tile = GameWorld.getTileType(col, row);
                                if (tile == 1 || tile == 12) {
                                    break;
                                }
                                row++;
                            }
                            posY = GLLib.toFixed((row << 4) + 8);
                            if (fallPending) {
                                useHealItem();
                                if (params[4] > 0) {
                                    respawn();
                                } else {
                                    GameWorld.gameOver();
                                }
                            } else {
                                setState(20);
                            }
                            stopMoving();
                            if (readTileFlags() == 1) {
                                setPriority(20);
                                clearFlag(512);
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
                        // follow the jump curve computed by computeRoute
                        if (routeStep <= routeSteps) {
                            // The curve parameter routeStep * fixedOne / routeSteps runs from 0 to
                            // fixedOne; with routeSteps 8 the curve takes frames 0 to 8 and the
                            // next state begins on the tenth frame.
                            GLLib.bezier(GameWorld.toScreenX(routeStartX), GameWorld.toScreenY(routeStartY),
                                    GameWorld.toScreenX(routeMidX), GameWorld.toScreenY(routeMidY),
                                    GameWorld.toScreenX(routeEndX), GameWorld.toScreenY(routeEndY),
                                    routeStep * GLLib.fixedOne / routeSteps);
                            drawX = GLLib.resultX;
                            drawY = GLLib.resultY;
                            syncPosition();
                            routeStep++;
                            break;
                        }
                        // Curve 26 lands on the upper layer, curve 29 on the lower layer with a
                        // hit on nearby enemies, and curve 32 keeps the layer but also hits nearby
                        // enemies.
                        if (state == 26) {
                            setFlag(512);
                            setPriority(70);
                            setState(27);
                            break;
                        }
                        if (state == 29) {
                            clearFlag(512);
                            setPriority(20);
                            setState(30);
                            alertNearby();
                            break;
                        }
                        if (state == 32) {
                            setState(33);
                            alertNearby();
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
                        updateBox(2);
                        // Every frame the attack box is active costs 32000 energy (not in god
                        // mode) and sets off a blast at the target or at the unit.
                        if (!GameWorld.isEmpty(attackBox)) {
                            GameWorld.playSound(40);
                            if (!GameWorld.godMode) {
                                addEnergy(-32000);
                            }
                            if (target != null) {
                                GameWorld.triggerBlast(target.posX, target.posY);
                            } else {
                                GameWorld.triggerBlast(posX, posY);
                            }
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 35:
                        updateBox(2);
                        // The held actor is released with animation 9 the first time the attack
                        // box is active.
                        if (!GameWorld.isEmpty(attackBox) && heldActor != null) {
                            heldActor.setAnim(9, 1);
                            heldActor = null;
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 36:
                        // The summon costs one gold and gives one soul (not in god mode), then
                        // spawns a type 31 actor drawn one priority below the unit.
                        if (isAnimFinished()) {
                            GameWorld.playSound(14);
                            if (!GameWorld.godMode) {
                                addGold(-1);
                                addSouls(1);
                            }
                            Actor spawned = GameWorld.spawnActor(posX, posY, 31, 5);
                            spawned.startAnim(5, -1);
                            spawned.setFlag(4);
                            if (isOnUpperLevel()) {
                                spawned.setFlag(512);
                            }
                            spawned.setPriority(getPriority() - 1);
                            setState(2);
                        }
                        break;
                    case 37:
                        if (tryConsumePress() && GameWorld.isKeyDown(16010)) {
                            handleMove(state);
                            if (target != null) {
                                faceTarget(target);
                            } else {
                                moveDir = Actor.dirToAngle(params[35]);
                            }
                            issueOrder();
                            boolean offScreen;
                            // For the current direction, offScreen is true when the body box
                            // reaches past the screen edge on that side; diagonals check both of
                            // their edges.
                            switch (getCurDir()) {
                                case 0:
                                    offScreen = boundsBox[1] < GameWorld.screenBounds[1];
                                    break;
                                case 1:
                                    offScreen = !(boundsBox[1] >= GameWorld.screenBounds[1] && boundsBox[2] <= GameWorld.screenBounds[2]);
                                    break;
                                case 2:
                                    offScreen = boundsBox[2] > GameWorld.screenBounds[2];
                                    break;
                                case 3:
                                    offScreen = !(boundsBox[3] <= GameWorld.screenBounds[3] && boundsBox[2] <= GameWorld.screenBounds[2]);
                                    break;
                                case 4:
                                    offScreen = boundsBox[3] > GameWorld.screenBounds[3];
                                    break;
                                case 5:
                                    offScreen = !(boundsBox[3] <= GameWorld.screenBounds[3] && boundsBox[0] >= GameWorld.screenBounds[0]);
                                    break;
                                case 6:
                                    offScreen = boundsBox[0] < GameWorld.screenBounds[0];
                                    break;
                                case 7:
                                    offScreen = !(boundsBox[1] >= GameWorld.screenBounds[1] && boundsBox[0] >= GameWorld.screenBounds[0]);
                                    break;
                                default:
                                    offScreen = false;
                                    break;
                            }
                            // With a target, firing stops while the unit is past the screen edge
                            // it faces; without a target it always may fire.
                            boolean canFire = target != null && !offScreen || target == null;
                            if (getSlotStock() > 0 && canFire && canAct) {
                                // Group three fires nothing here; its companion acts instead, and
                                // stock drops by one step every third frame.
                                if (isGroupThree()) {
                                    if (GLLib.frameCount % 3 == 0) {
                                        addSlotStock(currentSlot, -getSlotStep());
                                    }
                                    break;
                                }
                                if (target != null) {
                                    moveDir = aimAt(target, 0, 0);
                                }
                                updateBox(2);
                                if (!GameWorld.isEmpty(attackBox)) {
                                    int angle = moveDir;
                                    if (target != null && target.type == 1) {
                                        angle = GLLib.atan2(GameWorld.aimActor.posX - attackBox[0], GameWorld.aimActor.posY - attackBox[1]);
                                    }
                                    (target != null && (target.hasFlag(512) || hasFlag(512))
                                            ? GameWorld.spawnProjectile(getPathType(), angle, attackBox[0], attackBox[1], getElevation(), posX, posY, false, 0, flags | 0x200, target)
                                            : GameWorld.spawnProjectile(getPathType(), angle, attackBox[0], attackBox[1], getElevation(), posX, posY, false, 0, flags, target)).owner = this;
                                    addSlotStock(currentSlot, -getSlotStep());
                                }
                                break;
                            }
                            target = null;
                            setFacing(getCurDir());
                            setState(3);
                            break;
                        }
                        // Releasing the keys drops the group three companion, then an attack press
                        // restarts the attack, a held 16010 goes to strafing or walking, and
                        // otherwise the unit stands.
                        if (isGroupThree()) {
                            companion = null;
                        }
                        if (tryConsumePress()) {
                            tryStartAttack(6);
                            break;
                        }
                        if (GameWorld.isKeyDown(16010)) {
                            if (target != null) {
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
                        commandMinion();
                        if (isAnimFinished()) {
                            // Each finished order repeats while the attack is held and stock
                            // remains; otherwise the sequence ends with state 41.
                            if (tryConsumePress() && getSlotStock() > 0) {
                                if (target != null) {
                                    faceTarget(target);
                                }
                                setState(40);
                            } else {
                                setState(41);
                            }
                        }
                        if (tryConsumePress() && GameWorld.isKeyDown(16010)) {
                            tryStartAttack(state);
                        }
                        break;
                    case 41:
                        if (isAnimFinished()) {
                            companion = null;
                            setState(6);
                        }
                        break;
                    case 42:
                        {
                            // The upgrade is looked up by the current slot for slots 12–15,
                            // falling back to 12.
                            int weapon = 12;
                            switch (currentSlot) {
                                case 12:
                                    weapon = 12;
                                    break;
                                case 13:
                                    weapon = 13;
                                    break;
                                case 14:
                                    weapon = 14;
                                    break;
                                case 15:
                                    weapon = 15;
                                    break;
                                default:
                                    break;
                            }
                            // skip combo frames according to the upgrade level
                            int upgradeLevel = GameWorld.getUpgradeLevel(weapon, 3);
                            if (upgradeLevel > 0) {
                                int combo = upgradeLevel - 1;
                                int length = comboTable[combo].length;
                                // Entries are checked in rising order, so consecutive entries
                                // chain in one frame: at level 1 with table {1, 2}, frame 1 jumps
                                // to 2 and then to 3.
                                for (int n = 0; n < length; n++) {
                                    int frame = getFrame();
                                    int frameCount = getFrameCount();
                                    if (frame == comboTable[combo][n] && ++frame < frameCount) {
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
                        applyAreaDamage();
                        if (isAnimFinished()) {
                            // The sweep repeats while its gauge is not full and the attack is
                            // held.
                            if (!isSecondaryFull() && tryConsumePress()) {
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
                        updateBox(2);
                        if (!GameWorld.isEmpty(attackBox)) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 46:
                        advanceCombo();
                        updateBox(2);
                        // Damage lands only while the attack box is active and hitDelay is zero;
                        // at the end, canCombo decides whether the next stage follows.
                        if (!GameWorld.isEmpty(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            if (canCombo()) {
                                setState(47);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        if (isSlowMotion()) {
                            decelerate(256);
                        }
                        break;
                    case 47:
                        advanceCombo();
                        updateBox(2);
                        if (!GameWorld.isEmpty(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            if (canCombo() && !frozen) {
                                setState(48);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        if (isSlowMotion()) {
                            decelerate(256);
                        }
                        break;
                    case 48:
                        updateBox(2);
                        if (!GameWorld.isEmpty(attackBox) && hitDelay == 0) {
                            applyAreaDamage();
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 49:
                        updateBox(2);
                        if (!GameWorld.isEmpty(attackBox)) {
                            GameWorld.playSound(49);
                            if (finishTarget != null) {
                                // The finisher kills with 9999 damage only a downed type 1 or
                                // knocked-down type 22 target, then forgets it.
                                if (finishTarget.type == 1 && finishTarget.isDowned()) {
                                    finishTarget.takeHit(9999, 18, -1);
                                } else if (finishTarget.type == 22 && finishTarget.isKnockedDown()) {
                                    finishTarget.receiveDamage(9999, 18);
                                }
                                finishTarget = null;
                            }
                        }
                        if (isAnimFinished()) {
                            setState(2);
                        }
                        break;
                    case 51:
                        computeBlockedDirs();
                        // While hiding, moving switches between still (51) and moving (52) and
                        // refreshes the covered directions each frame.
                        if (GameWorld.isKeyDown(16010)) {
                            handleMove(52);
                            setState(52);
                        }
                        break;
                    case 52:
                        computeBlockedDirs();
                        if (GameWorld.isKeyDown(16010)) {
                            handleMove(52);
                            break;
                        }
                        setState(51);
                        break;
                    case 54:
                    case 74:
                        handleDeath();
                        break;
                    case 63:
                        if (sprite.isFinished()) {
                            velX = 0;
                            velY = 0;
                            readTileFlags();
                            if (isOnLadder()) {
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
                        // Knockback slows by 768 per frame until it stops; the stronger push of
                        // state 65 then goes to state 19.
                        if (decelerate(768)) {
                            stopMoving();
                            if (state == 65) {
                                setState(19);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    case 72:
                        // A reload can be cancelled by a dash; moving continues it in state 73,
                        // which counts down the same params[32] and falls back to 72 when movement
                        // stops.
                        if (!frozen && GameWorld.isKeyDoubleTapped(16010)) {
                            applyDirectionalInput();
                            setState(5);
                            break;
                        }
                        if (GameWorld.isKeyDown(16010)) {
                            applyDirectionalInput();
                            setState(73);
                            break;
                        }
                        if (--params[32] < 0) {
                            collectSlot();
                            setState(2);
                            effectSprite = null;
                        }
                        break;
                    case 73:
                        {
                            handleMove(72);
                            if (--params[32] < 0) {
                                collectSlot();
                                setState(2);
                                effectSprite = null;
                            }
                            break;
                        }
                    case 76:
                        // Follows the path at walking speed and returns to idle when followPath
                        // reports 1.
                        if (followPath(getStepSpeed(), GameWorld.frameDelta) == 1) {
                            resetToIdle(false);
                            break;
                        }
                        setFacing(Actor.angleToDir(GLLib.atan2(pathPoint.x - posX, pathPoint.y - posY)));
                        startAction(58, -1);
                        break;
                    case 92:
                        handleReturn();
                        break;
                    case 130:
                        if (isAnimFinished()) {
                            finishSequence();
                            handleDeath();
                        }
                        break;
                    case 131:
                        if (isAnimFinished()) {
                            finishSequence();
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                // The animation is not updated during knockback or the combo stages 46–48.
                if (state != 64 && state != 65 && !isSkillState()) {
                    updateAnimation();
                }
                if (lastY == 0) {
                    lastY = posY;
                }
            }
        }
    }
}
