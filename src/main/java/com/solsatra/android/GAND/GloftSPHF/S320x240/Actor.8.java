/*
 * Runs the per-frame behaviour of actors. updateAi2 counts down the timer slots in params, may
 * send the actor to an assigned pickup, then switches on state and moves to the next state through
 * performAction; afterwards it updates the hero's pendingTarget and calls tryInteract.
 * updateNearHero uses the same state field as a three-step counter for a hero-triggered sequence
 * that ends by moving the hero and camera. applyLevelVariant swaps the actor for a per-level kind
 * and removes it. The params array holds per-actor slots, and the two update routines read some
 * slot numbers with different meanings.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

// Per-frame AI update, hero-proximity trigger update and state dispatch for actors.
class Actor {
    /**
     * Added to the level offset of non-spawned actors in state 0 before the sum is passed to
     * clampValue with 9.
     */
    static int baseOffset;
    /**
     * Shared by all actors; when it is non-null, a spawned actor (ownerId of 10000 or more) calls
     * its trySummon once its death animation ends.
     */
    static Actor anchorActor;
    /**
     * Set to 64 each time the state 6 or 49 animation finishes.
     */
    static int chainCount;
    /**
     * Key of the updateAi2 switch; updateNearHero also uses it as its own step counter (0, 1, 2).
     */
    int state;
    /**
     * Read only by state 20, which resumes this state once flag 0x20000000 clears, unless it is 61
     * or 20.
     */
    int nextState;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    /**
     * Per-actor slots: in updateAi2, 2 and 4 hold hit points, 14/20/21/24/36 are countdowns, 17 is
     * an item id, and 34/35 hold a remembered chase point that is -1 when unset.
     */
    int[] params;
    /**
     * Current waypoint in states 44, 45 and 51; it is cleared once the actor has a direct route to
     * its target or the waypoint chain runs out.
     */
    Item moveTarget;
    Actor target;
    /**
     * Item walked to in states 38 and 39; markUsed is called on it when it is assigned.
     */
    public Item anchorPoint;
    /**
     * Passed to GameWorld.isBlockedAt in the attack states after updateBounds(2).
     */
    int[] attackOffset;
    int cooldown2;
    Sprite sprite;
    int ownerId;
    ScriptTrack effect2;
    Actor anchor;
    Actor linked;
    /**
     * Four values passed to GameWorld.isVisibleAt in updateNearHero to test the hero's position.
     */
    int[] bounds = new int[4];

    // Transforms into the kind configured for the current level's variant, then removes this actor.
    private void applyLevelVariant() {
        // Stays -1 when no column matches, and transferTo is then called with -1.
        int variant = -1;
        for (int i = 0; i < 7; i++) {
            // The table holds 7 entries per level mode, so a match in column i picks params[i];
            // for example mode 2 with a match at i = 3 reads table index 17 and uses params[3].
            if (GameWorld.currentVariant == Tables.levelVariants[GameWorld.levelMode(GameWorld.currentLevel) * 7 + i]) {
                variant = params[i];
                break;
            }
        }
        transferTo(variant, false);
        // The actor is removed whatever transferTo returns.
        markRemoved();
    }

    /**
     * One AI frame: decrement timers, perhaps redirect to a pickup, run the state case, then
     * update the hero's interaction target and the wander target.
     */
    private void updateAi2() {
        // A running dialog takes the whole frame, so none of the timers below tick.
        if (updateDialog()) return;
        // The target is looked up again every frame before any state code reads it.
        target = GameWorld.findTarget(this);
        beginUpdate();
        if (isInteractable()) {
            attackNearestUnit();
        }
        // Each countdown stops at 0. Slot 21 is the attack cooldown that state 8 waits on, and
        // slot 36 is the 320-frame lifetime set for mode-four actors in state 0.
        if (params[14] > 0) {
            params[14]--;
        }
        if (params[20] > 0) {
            params[20]--;
        }
        if (params[24] > 0) {
            params[24]--;
        }
        if (params[21] > 0) {
            params[21]--;
        }
        if (params[36] > 0) {
            params[36]--;
        }
        // The animation index is saved only once the slot 20 timer has run out.
        if (params[20] <= 0) {
            saveAnimIndex();
        }
        // Head for a pickup item (type 12 or 4) when one is assigned
        boolean canPickup = !isSpecialState()
                && !isModeFourReady()
                && state != 9 && state != 10 && state != 11
                && state != 28 && state != 0 && state != 3
                && state != 38 && state != 39 && state != 20
                && state != 53 && state != 61;
        // A pickup is taken only outside the listed busy, hit and special states, and only for
        // item types 12 or 4. States 38 and 39 later reset params[17] to -1, so the same item is
        // not chosen again.
        if (canPickup) {
            Item pickup = findItemById(params[17]);
            if (pickup != null && (pickup.type == 12 || pickup.type == 4)) {
                anchorPoint = pickup;
                if (anchorPoint != null) {
                    anchorPoint.markUsed();
                }
                performAction(38);
            }
        }
        // Mode-four actors leave the world once the slot 36 lifetime reaches 0. State 0 is
        // excluded because that case is where the lifetime is first set.
        if (isModeFourReady() && state != 0 && params[36] <= 0) {
            GameWorld.removeFromWorld(this);
            markRemoved();
        }
        switch (state) {
            case 0: {
                // Spawned actors (ownerId 10000 or more) keep the raw offset. Others add
                // baseOffset, pass it through clampValue with 9, and get new hit points in slots 2
                // and 4 unless a saved state is being restored, so restored hit points stay as
                // loaded.
                int bossLvl = GameWorld.getOffsetFor(this);
                boolean isSpawn = ownerId >= 10000;
                if (!isSpawn) {
                    bossLvl = GameWorld.clampValue(bossLvl + baseOffset, 9);
                    if (!GameWorld.isRestoringState()) {
                        int maxHp = pickHitValue(this, bossLvl, 0);
                        params[2] = maxHp;
                        params[4] = maxHp;
                    }
                }
                params[5] = bossLvl;
                // Slot 18 chooses the entry path: 1 leads to an idle state (1, 29 or 47) and 0
                // leads to 2 or 48. Any other value leaves the actor in state 0, so this case runs
                // again next frame.
                if (params[18] == 1) {
                    if (hasBlockingFlags()) {
                        performAction(29);
                    } else if (!isModeFiveReady() && !isModeFourReady()) {
                        performAction(1);
                    } else {
                        params[36] = 320;
                        performAction(47);
                    }
                } else if (params[18] == 0) {
                    if (isModeFourReady()) {
                        params[36] = 320;
                        performAction(48);
                    } else {
                        performAction(2);
                    }
                }
                // Slot 6 names a script that starts once; setting it to -1 stops it from starting
                // again on a later frame.
                if (params[6] > 0) {
                    effect2 = new ScriptTrack();
                    effect2.setScript(ScriptTrack.getScript(params[6]));
                    effect2.start();
                    params[6] = -1;
                    GameWorld.showMessage(60);
                    updateDialog();
                }
                break;
            }
            // Idle states start chasing when canMoveTowardTarget allows it. Otherwise a
            // randomRange(0, 100) roll below 5 sends them to a wander state, except for mode-five
            // actors.
            case 1:
            case 29:
            case 48:
                if (canMoveTowardTarget()) {
                    if (hasBlockingFlags()) {
                        performAction(30);
                    } else if (isModeFiveReady()) {
                        performAction(49);
                    } else if (isModeFourReady()) {
                        performAction(64);
                    } else {
                        performAction(3);
                    }
                } else if (!isModeFiveReady() && GameWorld.randomRange(0, 100) < 5) {
                    if (hasBlockingFlags()) {
                        performAction(26);
                    } else if (isModeFourReady()) {
                        performAction(64);
                    } else {
                        performAction(4);
                    }
                }
                break;
            case 2:
                // The params[0] sequence is restarted only when a different one is playing, so it
                // is not reset every frame.
                if (sprite.getSequenceId() != params[0]) {
                    setAnimation(params[0], -1);
                }
                if (!canMoveTowardTarget()) break;
                if (hasBlockingFlags()) {
                    performAction(30);
                } else if (isModeFiveReady()) {
                    performAction(49);
                } else {
                    performAction(3);
                }
                break;
            // Slot 23 delays the decision by that many frames. In the mode-four branch, the actor
            // stays in this state and checks again unless item params[17] exists with type 12.
            case 3:
            case 30:
                if (!isModeFourReady()) {
                    snapTo(GameWorld.hero);
                }
                if (params[23] > 0) {
                    params[23]--;
                } else if (hasBlockingFlags()) {
                    performAction(37);
                } else if (isModeOneReady() || isEngaged() || isModeThreeReady()) {
                    performAction(6);
                } else if (isModeFiveReady()) {
                    performAction(49);
                } else if (isModeFourReady()) {
                    Item weapon = findItemById(params[17]);
                    if (weapon != null && weapon.type == 12) {
                        anchorPoint = weapon;
                        if (anchorPoint != null) {
                            anchorPoint.markUsed();
                        }
                        performAction(39);
                    }
                } else {
                    performAction(5);
                }
                break;
            case 4:
            case 26:
            case 64:
                if (canMoveTowardTarget()) {
                    if (hasBlockingFlags()) {
                        performAction(30);
                    } else if (isModeFourReady()) {
                        performAction(65);
                    } else {
                        performAction(3);
                    }
                } else {
                    // A new diagonal is picked only when a component is 0, with both components
                    // equal to the move speed and the same sign taken from isFacingLeft; for
                    // example, speed 256 when facing left gives (256, 256). A blocked step zeroes
                    // both components, so the next frame picks again.
                    if (velX == 0 || velY == 0) {
                        int speed = getMoveSpeed();
                        velX = (GameWorld.isFacingLeft() ? 1 : -1) * speed;
                        velY = speed * (GameWorld.isFacingLeft() ? 1 : -1);
                    }
                    updateSightAngle(posX + velX, posY + velY);
                    if (tryMoveBlocked()) {
                        velX = 0;
                        velY = 0;
                    }
                    // A roll below 2 ends wandering and goes back to the idle state that matches
                    // the actor's flags.
                    if (GameWorld.randomRange(0, 100) < 2) {
                        if (hasBlockingFlags()) {
                            performAction(29);
                        } else if (isModeFourReady()) {
                            performAction(48);
                        } else {
                            performAction(1);
                        }
                    }
                }
                break;
            case 5:
            case 37:
            case 50:
                // Near a waypoint, the actor switches to waypoint following (44, 45 or 51) when it
                // cannot reach the target directly or isBlocked is false.
                if (isNearWaypoint() && (!canReach(posX, posY, target.posX, target.posY) || !isBlocked(this, target))) {
                    if (hasBlockingFlags()) {
                        performAction(45);
                    } else if (isModeFiveReady()) {
                        performAction(51);
                    } else {
                        performAction(44);
                    }
                } else if (isEngaged() && canReach(posX, posY, target.posX, target.posY)) {
                    // A remembered point counts only when both slots are above 0; getting within
                    // 15 of it starts the attack and clears it to -1.
                    if (params[34] > 0 && params[35] > 0) {
                        updateSightAngle(params[34], params[35]);
                        if (GameWorld.pointDistance(params[34], params[35], posX, posY) <= 15) {
                            params[34] = -1;
                            params[35] = -1;
                            performAction(7);
                        } else {
                            moveToward(params[34], params[35], getMoveSpeed(), 1536);
                        }
                    } else {
                        snapTo(target);
                        // Within 31 with isBlocked true, the actor attacks. When it is farther
                        // than 64, on a different route, or still has a remembered point, it moves
                        // straight at the target; otherwise it stores the target's position as the
                        // point to walk to.
                        if (GameWorld.distanceBetween(target, this) <= 31 && isBlocked(this, target)) {
                            params[34] = -1;
                            params[35] = -1;
                            performAction(7);
                        } else if ((params[34] > 0 && params[35] > 0)
                                || GameWorld.distanceBetween(target, this) > 64
                                || !sharesRoute(this, target)) {
                            moveToward(target.posX, target.posY, getMoveSpeed(), 1536);
                        } else {
                            params[34] = target.posX;
                            params[35] = target.posY;
                        }
                    }
                } else {
                    snapTo(target);
                    if (GameWorld.distanceBetween(target, this) <= 31 && isBlocked(this, target)) {
                        if (hasBlockingFlags()) {
                            performAction(27);
                        } else if (isModeFiveReady()) {
                            performAction(52);
                        } else {
                            performAction(7);
                        }
                    } else {
                        // Unlike the engaged branch, which passes 1536, this branch passes
                        // getMoveSpeed() as the last argument.
                        moveToward(target.posX, target.posY, getMoveSpeed(), getMoveSpeed());
                    }
                }
                break;
            case 6:
            case 49:
                // The alert animation must finish before the chase starts.
                if (sprite.isFinished()) {
                    chainCount = 64;
                    if (hasBlockingFlags()) {
                        performAction(37);
                    } else if (isModeFiveReady()) {
                        performAction(50);
                    } else {
                        performAction(5);
                    }
                }
                break;
            case 7:
            case 27:
                updateBounds(2);
                // A hit lands only when the cell at attackOffset is not blocked, the target is
                // within 32, and isBlocked holds. A mode-three actor puts an idle hero into state
                // 10 instead of dealing damage.
                if (!GameWorld.isBlockedAt(attackOffset) && GameWorld.distanceBetween(this, target) <= 32 && isBlocked(this, target)) {
                    if (isModeThreeReady() && !GameWorld.hero.isBusy()) {
                        GameWorld.hero.setState(10);
                    } else {
                        int dmg = getRange();
                        // The grab needs the hero as target, alive and with status 8, a roll below
                        // 50, no timer, and no anchor of kind 104 whose params[2] is 11.
                        if (isModeZeroReady() && target == GameWorld.hero && GameWorld.hero.isAlive2()
                                && GameWorld.hero.hasStatus(8) && GameWorld.randomRange(0, 100) < 50 && !hasTimer()
                                && (anchor == null || anchor.kind != 104 || anchor.params[2] != 11)) {
                            // Grab the hero
                            applyHit(target, dmg, 8, 0, 0, 8);
                            snapTo(GameWorld.hero);
                            // The actor rides the hero in state 21 only while the hero's params[4]
                            // is above 0. The break skips the cooldown and the animation-end check
                            // either way.
                            if (GameWorld.hero.params[4] > 0) {
                                performAction(21);
                                GameWorld.hero.attachRider(this);
                                GameWorld.hero.setState(17);
                                GameWorld.hero.holder = this;
                            }
                            break;
                        }
                        if (target.kind == 39) {
                            GameWorld.showMessage(23);
                        }
                        applyHit(target, dmg, 8, 0, 0, 8);
                        // The hero's getDealt value is shown through placeAt. If this actor's
                        // params[2] has fallen to 0 or below by then, the rest of the case is
                        // skipped.
                        int scaled = GameWorld.hero.getDealt(dmg);
                        if (target == GameWorld.hero && scaled > 0) {
                            placeAt(scaled, 17, -1);
                            if (params[2] <= 0) {
                                break;
                            }
                        }
                    }
                    // Restarts the attack cooldown from slot 22, which state 8 later counts down.
                    params[21] = params[22];
                }
                // The attack state is left only after its animation has finished.
                if (!sprite.isFinished()) break;
                if (hasBlockingFlags()) {
                    performAction(29);
                } else {
                    performAction(8);
                }
                break;
            case 8:
                // Recovery lasts until the slot 21 cooldown, decremented at the top of the method,
                // reaches 0.
                if (params[21] <= 0) {
                    performAction(1);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 28:
                // Hit-reaction states go back to chasing when their animation ends.
                if (sprite.isFinished()) {
                    if (hasBlockingFlags()) {
                        performAction(37);
                    } else {
                        performAction(5);
                    }
                }
                break;
            case 12:
                // Moves to state 15 once approach(32) reports true.
                if (approach(32)) {
                    performAction(15);
                }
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
                // Slot 15 is a drop kind and slot 19 its percent chance; for example, 30 means a
                // randomRange(0, 100) roll below 30. Level modes 6 and 3 block the drop only while
                // hasSpecialMode holds.
                if (params[15] >= 0 && GameWorld.randomRange(0, 100) < params[19]
                        && (GameWorld.levelMode(GameWorld.currentLevel) != 6 && GameWorld.levelMode(GameWorld.currentLevel) != 3
                                || !GameWorld.hasSpecialMode())) {
                    // A transfer is tried first; if it fails, a cell from updateDamageLevel,
                    // unless that returns -1, receives a spawn. Slot 15 is then set to -1 so the
                    // roll happens once per death.
                    if (!transferTo(params[15], true)) {
                        int s = updateDamageLevel();
                        if (s != -1) {
                            spawnFromCell(params[15], s);
                        }
                    }
                    params[15] = -1;
                } else {
                    params[15] = -1;
                }
                // When the death animation ends, states 13, 14, 32, 34, 55, 57, 58, 62 and 66 move
                // to 17, 18, 33, 35, 56, 59, 60, 63 and 67; the remaining death states (15, 16,
                // 31, 36, 54) move to 19.
                if (sprite.isFinished()) {
                    GameWorld.notifyDeath(this);
                    if (anchorActor != null && ownerId >= 10000) {
                        anchorActor.trySummon(this);
                    }
                    cooldown2--;
                    switch (state) {
                        case 13:
                            performAction(17);
                            break;
                        case 14:
                            performAction(18);
                            break;
                        case 32:
                            performAction(33);
                            break;
                        case 34:
                            performAction(35);
                            break;
                        case 55:
                            performAction(56);
                            break;
                        case 57:
                            performAction(59);
                            break;
                        case 58:
                            performAction(60);
                            break;
                        case 62:
                            performAction(63);
                            break;
                        case 66:
                            performAction(67);
                            break;
                        default:
                            performAction(19);
                            break;
                    }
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
                // Slot 25 is decremented before the test, so a value of 1 removes the actor on the
                // first frame. Mode-four actors are also taken out of the world.
                if (--params[25] <= 0) {
                    removeFromGroup(this);
                    if (isModeFourReady()) {
                        GameWorld.removeFromWorld(this);
                    }
                    markRemoved();
                }
                break;
            case 20:
                updateMovement2();
                updateAction();
                // Once flag 0x20000000 clears, the actor resumes nextState unless that is 61 or
                // 20; those fall back to an idle state chosen by the actor's flags and modes.
                if (!hasFlag(0x20000000)) {
                    if (nextState != 61 && nextState != 20) {
                        performAction(nextState);
                    } else if (hasBlockingFlags()) {
                        performAction(29);
                    } else if (isModeFiveReady()) {
                        performAction(48);
                    } else {
                        performAction(1);
                    }
                }
                break;
            case 21:
                // When the hero leaves state 17 the grab ends and the actor goes idle. Otherwise
                // it stays the holder and moves the hero to state 18 once no timer is running.
                if (GameWorld.hero.state != 17) {
                    performAction(1);
                } else {
                    GameWorld.hero.holder = this;
                    if (!hasTimer() && GameWorld.hero.state != 18) {
                        GameWorld.hero.setState(18);
                    }
                }
                break;
            case 22:
                // The actor waits for the cooldown and then for approach(256) before going idle.
                if (isCooldownReady() && approach(256)) {
                    performAction(1);
                }
                break;
            case 23:
                // Each frame, every kind-1 actor that is not inert, belongs to another owner, has
                // no blocking flags, is outside states 23 to 25 and 40 to 42, has the same bounds,
                // and is neither mode five nor mode four is turned to aim at this actor.
                for (int i = 0; i < GameWorld.actorCount; i++) {
                    Actor e = GameWorld.actors[i];
                    if (e.kind == 1 && !isInert(e) && e.ownerId != ownerId
                            && !e.hasBlockingFlags()
                            && e.state != 23 && e.state != 24 && e.state != 25
                            && e.state != 41 && e.state != 42 && e.state != 40
                            && sameBoundsAs(e)
                            && !e.isModeFiveReady()
                            && !e.isModeFourReady()) {
                        e.aimAt(this);
                    }
                }
                if (approach(256)) {
                    performAction(24);
                }
                break;
            case 24:
                if (sprite.isFinished()) {
                    performAction(25);
                }
                break;
            case 25:
                updateMovement2();
                if (sprite.isFinished()) {
                    performAction(1);
                }
                break;
            case 38:
            case 39: {
                // Mode-four actors take their script id from the item's heuristicCost and their
                // speed from openSlot shifted left by 8; openSlot 3 gives 768.
                int speed = getMoveSpeed();
                if (anchorPoint != null) {
                    updateSightAngle(anchorPoint.x, anchorPoint.y);
                    if (isModeFourReady()) {
                        params[6] = anchorPoint.heuristicCost;
                        speed = anchorPoint.openSlot << 8;
                    }
                }
                // A result of 1 ends the trip. The script is started and params[17] is cleared so
                // the item is not picked again.
                if (useEquippedItem(speed, GLLib.wS) == 1) {
                    if (isModeFiveReady()) {
                        performAction(48);
                    } else if (isModeFourReady()) {
                        GameWorld.removeFromWorld(this);
                        markRemoved();
                    } else {
                        performAction(1);
                    }
                    if (params[6] > 0) {
                        effect2 = new ScriptTrack();
                        effect2.setScript(ScriptTrack.getScript(params[6]));
                        effect2.start();
                        params[6] = -1;
                        GameWorld.showMessage(60);
                        updateDialog();
                    }
                    params[17] = -1;
                }
                break;
            }
            case 40:
                if (sprite.isFinished()) {
                    performAction(41);
                }
                break;
            // Slots 30 and 31 are the current and last step, and slots 26/27 and 28/29 are grid
            // start and end points. The progress passed to GLLib.b is params[30] * GLLib.xd /
            // params[31]; for example, step 5 of 10 passes half of xd. The point is read back from
            // GLLib.xf and xg. Steps run while params[30] <= params[31], which is params[31] + 1
            // frames.
            case 41:
                if (params[30] <= params[31]) {
                    int sx = GameWorld.gridToScreenX(params[26]);
                    int sy = GameWorld.gridToScreenY(params[27]);
                    int ex = GameWorld.gridToScreenX(params[28]);
                    int ey = GameWorld.gridToScreenY(params[29]);
                    GLLib.b(sx, sy, ex, ey, GameWorld.gridToScreenX(params[28]), GameWorld.gridToScreenY(params[29]), params[30] * GLLib.xd / params[31]);
                    screenX = GLLib.xf;
                    screenY = GLLib.xg;
                    applyScreenPosition();
                    params[30]++;
                } else {
                    // Landing on a cell whose code is 1 clears flag 512 and sets cooldown2 to 20.
                    if (GameWorld.cellCode(posX >> 8, posY >> 8) == 1) {
                        removeFlags(512);
                        cooldown2 = 20;
                    }
                    performAction(42);
                }
                break;
            case 42:
                updateMovement2();
                if (sprite.isFinished()) {
                    // A drop height params[29] - params[27] at or above a non-zero slot 38 goes
                    // through processAction(9999, 25, ...); for example, 10 - 4 = 6 against 5.
                    if (params[38] != 0 && params[29] - params[27] >= params[38]) {
                        processAction(9999, 25, -1, false);
                    } else {
                        performAction(25);
                    }
                }
                break;
            case 44:
            case 45:
            case 51:
                // A direct route to the target ends waypoint following and restarts the chase.
                if (sharesRoute(this, target) && canReach(posX, posY, target.posX, target.posY)) {
                    moveTarget = null;
                    if (hasBlockingFlags()) {
                        performAction(37);
                    } else if (isModeFiveReady()) {
                        performAction(50);
                    } else {
                        performAction(5);
                    }
                } else if (moveTarget != null) {
                    // The closedSlot is saved so the chosen waypoint gets the same value and the
                    // chain is followed in the same direction.
                    int side = moveTarget.closedSlot;
                    // On reaching the waypoint, walk its chain to the furthest one this actor can reach
                    if (GameWorld.approxDistance(posX - moveTarget.x, posY - moveTarget.y) <= getMoveSpeed()) {
                        if (moveTarget.closedSlot == 2) {
                            moveTarget = findItemById(moveTarget.prevX);
                            Item candidate = moveTarget;
                            if (candidate != null && candidate.type != 6) {
                                // The walk keeps the furthest link this actor can reach and stops
                                // at the first link the target can reach from its own spot. If the
                                // chain ends first, moveTarget becomes null and the next frame
                                // calls seekWaypoint. A first link of type 6 is kept without
                                // walking.
                                while (true) {
                                    candidate = findItemById(candidate.prevX);
                                    if (candidate == null) {
                                        moveTarget = null;
                                        break;
                                    }
                                    if (target.canReach(target.posX, target.posY, candidate.x, candidate.y)) {
                                        break;
                                    }
                                    if (canReach(posX, posY, candidate.x, candidate.y)) {
                                        moveTarget = candidate;
                                    }
                                }
                            }
                        } else if (moveTarget.closedSlot == 1) {
                            moveTarget = findItemById(moveTarget.prevY);
                            Item candidate = moveTarget;
                            if (candidate != null && candidate.type != 6) {
                                while (true) {
                                    candidate = findItemById(candidate.prevY);
                                    if (candidate == null) {
                                        moveTarget = null;
                                        break;
                                    }
                                    if (target.canReach(target.posX, target.posY, candidate.x, candidate.y)) {
                                        break;
                                    }
                                    if (canReach(posX, posY, candidate.x, candidate.y)) {
                                        moveTarget = candidate;
                                    }
                                }
                            }
                        } else {
                            moveTarget = null;
                        }
                    }
                    if (moveTarget != null) {
                        moveTarget.closedSlot = side;
                        updateSightAngle(moveTarget.x, moveTarget.y);
                        moveToward(moveTarget.x, moveTarget.y, getMoveSpeed(), getMoveSpeed());
                    }
                } else {
                    seekWaypoint();
                }
                break;
            case 47:
                if (sprite.isFinished()) {
                    performAction(48);
                }
                break;
            case 52:
                if (sprite.isFinished()) {
                    performAction(53);
                }
                break;
            case 53:
                // The blast runs on every frame of state 53 while getCellX() is 0 and the actor is
                // not mode four. It hits statics within 60 on the same route, and any whose kind
                // is not 0 takes 3/10 of the damage (50 becomes 15).
                if (getCellX() == 0 && !isModeFourReady()) {
                    boolean heroHit = false;
                    for (int i = 0; i < GameWorld.staticCount; i++) {
                        Actor e = GameWorld.statics[i];
                        if (e != null && e != this && (isKindFive(e.kind) || e.kind == 0 || e.kind == 39 || e.kind == 11)
                                && GameWorld.distanceBetween(this, e) <= 60 && sharesRoute(this, e)) {
                            int dmg = getRange();
                            if (e.kind != 0) {
                                dmg = dmg * 3 / 10;
                            }
                            if (e == GameWorld.hero) {
                                applyHit(e, dmg, 16, 0, 0, -1);
                                heroHit = true;
                            } else if (e.kind == 39) {
                                // Kind 39 is hit only while isFlag100Set holds; other non-hero
                                // kinds go through dispatchEntityAction.
                                if (e.isFlag100Set()) {
                                    applyHit(e, dmg, 2, 0, 0, 8);
                                }
                            } else {
                                dispatchEntityAction(e, dmg, 2, 0, 0, 8, false);
                            }
                            GameWorld.spawnEffect(4, 4, 16);
                        }
                    }
                    // A hero not hit in the loop is tested separately with the same 60-unit radius
                    // and full damage.
                    if (!heroHit && GameWorld.distanceBetween(this, GameWorld.hero) <= 60 && sharesRoute(this, GameWorld.hero)) {
                        applyHit(GameWorld.hero, getRange(), 16, 0, 0, -1);
                    }
                }
                if (sprite.isFinished()) {
                    performAction(54);
                }
                break;
            case 61:
                updateAction();
                break;
            case 65:
                // A new heading is chosen only when the actor is stationary, starting from the
                // angle of the vector from the hero to this actor. Failing that, it tries offsets
                // 1 to 3 on both sides, with the side tried first set by isFacingLeft.
                if (velX == 0 && velY == 0) {
                    int angle = angleBetween(posX - GameWorld.hero.posX, posY - GameWorld.hero.posY);
                    if (!tryDirection(angle)) {
                        for (int d = 1; d <= 3; d++) {
                            int offset = GameWorld.isFacingLeft() ? 1 : -1;
                            if (tryDirection(angle - offset * d) || tryDirection(offset * d + angle)) break;
                        }
                    }
                    params[37] = params[7];
                }
                updateSightAngle(posX + velX, posY + velY);
                // A blocked next position zeroes the velocity, so the next frame picks a direction
                // again.
                if (!canStandAt(posX + velX, posY + velY)) {
                    velX = 0;
                    velY = 0;
                } else {
                    updateNeighbors();
                }
                break;
            case 68:
                // The actor falls a fixed 1024 per frame until posY passes slot 29. The landing
                // then follows states 41 and 42, but ends in state 29 instead of 25.
                velY = 1024;
                posY += velY;
                if (posY > params[29]) {
                    if (GameWorld.cellCode(posX >> 8, posY >> 8) == 1) {
                        removeFlags(512);
                        cooldown2 = 20;
                    }
                    if (params[38] != 0 && params[29] - params[27] >= params[38]) {
                        processAction(9999, 25, -1, false);
                    } else {
                        performAction(29);
                    }
                }
                break;
            default:
                break;
        }

        // The hero keeps the nearest visible actor with blocking flags within 24 on its route; for
        // example, this actor at 10 replaces a current target at 20. An actor that stops
        // qualifying clears itself.
        if (!isSpecialState() && sharesRoute(this, GameWorld.hero)
                && hasBlockingFlags()
                && !GameWorld.hero.isMounted()
                && GameWorld.hero.canSee(this)
                && GameWorld.distanceBetween(this, GameWorld.hero) <= 24) {
            int d1 = GameWorld.distanceBetween(this, GameWorld.hero);
            int prev = GameWorld.hero.pendingTarget != null && GameWorld.hero.pendingTarget != this
                    ? GameWorld.distanceBetween(GameWorld.hero.pendingTarget, GameWorld.hero)
                    : Integer.MAX_VALUE;
            if (d1 < prev) GameWorld.hero.pendingTarget = this;
        } else if (GameWorld.hero.pendingTarget == this) {
            GameWorld.hero.pendingTarget = null;
        }

        // Only the chosen actor calls tryInteract, and not while the hero is in state 49.
        if (GameWorld.hero.pendingTarget == this && GameWorld.hero.state != 49) {
            tryInteract();
        }

        updateWanderTarget();
    }

    /**
     * Any frame where the hero is outside bounds or not idle resets the sequence to step 0, so an
     * interrupted sequence starts over.
     */
    private void updateNearHero() {
        addFlags(16);
        if (!GameWorld.isVisibleAt(GameWorld.hero.posX, GameWorld.hero.posY, bounds) || !GameWorld.hero.isIdle()) {
            state = 0;
            return;
        }
        // The linked actor (id in params[2]) and the anchor (id in params[9]) are looked up once
        // and kept.
        if (params[2] > 0 && linked == null) {
            linked = GameWorld.findActorById(params[2]);
        }
        if (anchor == null) {
            anchor = GameWorld.findActorById(params[9]);
        }
        // Flag 16 stays set except on step-0 frames. The global flag 16416 is cleared here so it
        // starts the sequence only once; the hero gets stat params[7] and state 75, or 53 when
        // mounted.
        if (state == 0) {
            removeFlags(16);
            if (GameWorld.hasFlagSet(16416)) {
                GameWorld.clearFlag(16416);
                state = 1;
                GameWorld.hero.setHeroStat(params[7]);
                if (!GameWorld.hero.isMounted()) {
                    GameWorld.hero.setState(75);
                } else {
                    GameWorld.hero.setState(53);
                }
            }
        } else if (state == 1) {
            // The linked actor's animation moves from params[3] to params[4] to params[5]. Once it
            // reaches params[5] or there is no linked actor, the hero plays step params[6] until
            // it finishes, or skips it when params[6] is negative.
            if (linked == null || linked.getSequenceId() == params[5]) {
                if ((GameWorld.hero.hasStat(params[6]) && GameWorld.hero.sprite.isFinished()) || params[6] < 0) {
                    GameWorld.playSfx(4);
                    state = 2;
                } else {
                    GameWorld.hero.applyStep(params[6], 1);
                }
            } else if (linked.getSequenceId() == params[3]) {
                linked.setAnimation(params[4], 1);
            } else if (linked.getSequenceId() == params[4] && linked.sprite.isFinished()) {
                linked.setAnimation(params[5], -1);
            }
        } else if (state == 2 && GameWorld.isTransitionDone()) {
            GameWorld.hero.setHeroStat(params[8]);
            GameWorld.hero.slot = params[8];
            GameWorld.hero.posX = anchor.boxMetricLow(3);
            GameWorld.hero.posY = anchor.boxMetricHigh(3);
            GameWorld.scrollCamera((GameWorld.hero.posX >> 8) - 160, (GameWorld.hero.posY >> 8) - 120);
            GameWorld.cameraX = -160;
            GameWorld.cameraY = -120;
            if (GameWorld.activeDialog != null) {
                GameWorld.activeDialog = null;
                GameWorld.showDialog(GameWorld.dialogText);
            }
            GameWorld.stopSound(4);
        }
    }
}
