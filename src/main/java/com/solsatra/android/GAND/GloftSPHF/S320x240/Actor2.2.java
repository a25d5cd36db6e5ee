/*
 * Runs several enemy and device behaviours on one shared actor record, and each routine reads the
 * params block in its own way: params[2] is a health value in updateDamageLevel, a script track id
 * in runStateMachine, a facing in updateAi and a sequence index in updateInteraction.
 * runStateMachine steps a sweeping hazard through numbered states. It strikes the player,
 * companion and other actors through strikeOverlapping, spawns linked kind-20 actors and keeps the
 * static activeSpawns count. updateAi picks a target within a stance-dependent range and fires
 * projectiles or applies area effects. interactWithPlayer and updateInteraction handle
 * press-to-toggle and hold-to-activate switches, and seekWaypoint walks the static items table of
 * linked nodes to choose a moveTarget.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor2 {
    /**
     * Only slots 0 to itemCount-1 of items are scanned by seekWaypoint, and null slots in that
     * range are skipped.
     */
    public static int itemCount = 0;
    /**
     * Shared node table with a fixed capacity of 1000. seekWaypoint treats type 6 entries as
     * gateways and type 2 (or type 5 on alternate layouts) as route nodes linked through their
     * prevX and prevY ids.
     */
    public static Item[] items = new Item[1000];
    /**
     * Raised when state 1 creates a kind-20 spawn and when state 9 restarts an actor. It is
     * lowered by the params[5]==2 removal in state 3 and by stance-0 removal in state 7. State 9
     * waits for it to reach 0.
     */
    public static int activeSpawns;
    /**
     * Read here only by isGameModeOne.
     */
    private static int attackPhase;
    /**
     * isSuspended reports true only while this is positive, and resetSuspend sets it back to 0.
     */
    static int suspendDepth;
    /**
     * Selects the case run by runStateMachine or updateAi; applyStep and changeState move it.
     */
    int state;
    int kind;
    /**
     * World position, X.
     */
    int posX;
    /**
     * World position, Y.
     */
    int posY;
    int screenX;
    int screenY;
    /**
     * Passed to spawned projectiles; state 4 adds bit 512 to its copy.
     */
    int flags;
    /**
     * Per-actor parameter block.
     */
    int[] params;
    /**
     * Current waypoint node.
     */
    Item moveTarget;
    /**
     * Actor attacked in updateAi. seekWaypoint also uses its position to decide which nodes count,
     * so it must be non-null before that call.
     */
    Actor2 target;
    /**
     * As used here, updateBounds(1) refreshes hitBox, updateBounds(0) refreshes hitBox2 and
     * updateBounds(2) refreshes attackOffset, and each box is read only right after its refresh.
     */
    int[] hitBox;
    int[] hitBox2;
    int[] attackOffset;
    SpriteAnimator sprite;
    SpriteAnimator effectAnimation;
    int ownerId;
    ScriptTrack effect2;
    Actor2 childActor;
    /**
     * Set to a stance-3 actor by updateAi on every mobile actor within 80 of it.
     */
    Actor2 anchor;
    /**
     * Set on the projectile fired in state 4 so it links back to its source.
     */
    Actor2 owner;
    /**
     * Four values tested by boxContains in interactWithPlayer.
     */
    int[] bounds = new int[4];

    /** Returns the damage stage newly reached, or -1 if none. */
    private int updateDamageLevel() {
        // Compares params[2] with quarters of params[4], while params[19] keeps the last
        // percentage stage reached so each stage fires once. Only one stage can fire per call.
        // With params[4]=100, params[2]=70 and params[19]=100, 70<75 sets params[19]=75 and
        // returns 0. A repeat call returns -1, because 75 is not above 75 and 70 is not below 50.
        // A drop straight to 10 yields 0, then 1, then 2 on successive calls.
        int newLevel = -1;
        if (params[2] < ((params[4] * 3) / 4) && params[19] > 75) {
            params[19] = 75;
            newLevel = 0;
        } else if (params[2] < ((params[4] << 1) / 4) && params[19] > 50) {
            params[19] = 50;
            newLevel = 1;
        } else if (params[2] < ((params[4] << 0) / 4) && params[19] > 25) {
            params[19] = 25;
            newLevel = 2;
        } else if (params[2] <= 0 && params[19] > 0) {
            params[19] = 0;
            newLevel = 3;
        }
        return newLevel;
    }

    /**
     * First looks for a type-6 node that target can reach and whose linked node this actor can
     * reach. prevY is consulted only when prevX is -1. Failing that, it finds the route node
     * nearest to target and walks its prevX chain and its prevY chain until each reaches a node
     * this actor can reach, summing leg lengths. The shorter chain's end node becomes moveTarget.
     * closedSlot records the direction used: 1 for prevX, 2 for prevY.
     */
    private void seekWaypoint() {
        Item nearestWaypoint;
        Item closestToPlayer;
        closestToPlayer = null;
        for (int i = 0; i < itemCount; i++) {
            Item item = items[i];
            if (item != null && item.type == 6 && target.canReach(target.posX, target.posY, item.x, item.y)) {
                if (item.prevX != -1) {
                    nearestWaypoint = findItemById(item.prevX);
                    if (canReach(posX, posY, nearestWaypoint.x, nearestWaypoint.y)) {
                        nearestWaypoint.closedSlot = 1;
                        moveTarget = nearestWaypoint;
                        return;
                    }
                } else if (item.prevY != -1) {
                    nearestWaypoint = findItemById(item.prevY);
                    if (canReach(posX, posY, nearestWaypoint.x, nearestWaypoint.y)) {
                        nearestWaypoint.closedSlot = 2;
                        moveTarget = nearestWaypoint;
                        return;
                    }
                }
            }
        }
        // 0 means nothing found yet. A first candidate at distance 0 leaves it 0, so the next
        // candidate replaces it.
        int minDistance = 0;
        for (int i = 0; i < itemCount; i++) {
            Item item = items[i];
            // On level type 6 with alternate waypoints the route nodes are type 5; otherwise they
            // are type 2.
            if (item != null && (GameWorld.getLevelType(GameWorld.levelId) == 6 && GameWorld.usesAlternateWaypoints() ? item.type == 5 : item.type == 2) && target.canReach(target.posX, target.posY, item.x, item.y)) {
                if (minDistance == 0) {
                    minDistance = GameWorld.pointDistance(target.posX, target.posY, item.x, item.y);
                    closestToPlayer = item;
                } else {
                    int distance = GameWorld.pointDistance(target.posX, target.posY, item.x, item.y);
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestToPlayer = item;
                    }
                }
            }
        }
        // With no route node reachable from target, moveTarget keeps its previous value.
        if (closestToPlayer == null) {
            return;
        }
        closestToPlayer.closedSlot = -1;
        // Sum along the prevX chain, or -1 if the chain ends without reaching this actor. Example:
        // nearest node A is unreachable, A.prevX names B, B is reachable and A–B is 300, so the
        // sum is 300 and startItem is B.
        int minDist1To2 = 0;
        Item startItem = closestToPlayer;
        while (!canReach(posX, posY, startItem.x, startItem.y)) {
            int prevX = startItem.x;
            int prevY = startItem.y;
            startItem = findItemById(startItem.prevX);
            if (startItem == null) {
                minDist1To2 = -1;
                break;
            }
            minDist1To2 = minDist1To2 + GameWorld.pointDistance(prevX, prevY, startItem.x, startItem.y);
        }
        int minDist2To1 = 0;
        // This walk reuses closestToPlayer, so afterwards it names the end of the prevY chain, not
        // the nearest node.
        while (!canReach(posX, posY, closestToPlayer.x, closestToPlayer.y)) {
            int prevX = closestToPlayer.x;
            int prevY = closestToPlayer.y;
            closestToPlayer = findItemById(closestToPlayer.prevY);
            if (closestToPlayer == null) {
                minDist2To1 = -1;
                break;
            }
            minDist2To1 = minDist2To1 + GameWorld.pointDistance(prevX, prevY, closestToPlayer.x, closestToPlayer.y);
        }
        // If both chains failed, moveTarget is cleared. If only prevX failed, the prevY end wins;
        // if only prevY failed, the prevX end wins. If both succeeded, the smaller sum wins and a
        // tie goes to the prevX end. Sums 300 and 200 pick the prevY end with closedSlot 2.
        if (minDist1To2 == -1 && minDist2To1 == -1) {
            moveTarget = null;
        } else if (minDist1To2 == -1 || minDist2To1 != -1) {
            if (minDist1To2 != -1 || minDist2To1 == -1) {
                if (minDist1To2 > minDist2To1) {
                    closestToPlayer.closedSlot = 2;
                    moveTarget = closestToPlayer;
                } else {
                    startItem.closedSlot = 1;
                    moveTarget = startItem;
                }
            } else {
                closestToPlayer.closedSlot = 2;
                moveTarget = closestToPlayer;
            }
        } else {
            startItem.closedSlot = 1;
            moveTarget = startItem;
        }
    }

    /**
     * Distances are absolute position deltas converted with fixedToInt. Facings 0 and 4 allow 160
     * on Y and 320 on X, and facings 2 and 6 swap the limits. Other facings depend only on the
     * player flag. Example: facing 0 with distY 200 returns true.
     */
    private boolean isOutOfView() {
        boolean shouldRemove = false;
        int dx = GLLib.abs(posX - GameWorld.player.posX);
        int dy = GLLib.abs(posY - GameWorld.player.posY);
        int distX = GLLib.fixedToInt(dx);
        int distY = GLLib.fixedToInt(dy);
        // A player without flag 512 makes the result true whatever the distance.
        if (!GameWorld.player.hasFlag(512)) {
            shouldRemove = true;
        }
        switch (params[1]) {
            case 0:
            case 4:
                if (distY > 160) {
                    shouldRemove = true;
                }
                if (distX > 320) {
                    shouldRemove = true;
                }
                break;
            case 2:
            case 6:
                if (distX > 160) {
                    shouldRemove = true;
                }
                if (distY > 320) {
                    shouldRemove = true;
                }
                break;
        }
        return shouldRemove;
    }

    /**
     * The stance is params[3]. In runStateMachine stance 1 re-centres above the player, stance 2
     * skips the spawn and deals the reduced player hit, and stance 3 parks in state 9.
     */
    private boolean isZeroStance() {
        return params[3] == 0;
    }

    private boolean isOneStance() {
        return params[3] == 1;
    }

    private boolean isTwoStance() {
        return params[3] == 2;
    }

    private boolean isThreeStance() {
        return params[3] == 3;
    }

    /**
     * Does nothing while hitBox2 is empty after updateBounds(0). Otherwise it tests the player,
     * the companion and every other mobile or kind-19 actor that is not inert and shares a route
     * with this actor.
     */
    private void strikeOverlapping() {
        updateBounds(0);
        if (!GameWorld.isEmptyBox(hitBox2)) {
            // The early return also spares the companion and all other actors, not just the
            // shielded player.
            if ((isOneStance() || isThreeStance()) && GameWorld.player.isShielded()) {
                return;
            }
            GameWorld.player.updateBounds(0);
            if (sharesRoute(this, GameWorld.player) && GameWorld.boxesOverlap(this.hitBox2, GameWorld.player.hitBox2)) {
                if (isTwoStance()) {
                    // Stance 2 hits the player for 1000; every other stance hits for 9999.
                    applyHit(GameWorld.player, 1000, 24, 0, 0, -1);
                } else {
                    applyHit(GameWorld.player, 9999, 24, 0, 0, -1);
                }
                // Flag 16 is added only when the hit took player params[4] to 0 or below and
                // invincibility is off.
                if (!GameWorld.invincible && GameWorld.player.params[4] <= 0) {
                    GameWorld.player.addFlags(16);
                }
                if (GameWorld.player.isMounted()) {
                    GameWorld.player.setMounted(false);
                }
            }
            if (GameWorld.companion != null) {
                GameWorld.companion.updateBounds(1);
                // The companion is tested with its hitBox from updateBounds(1), not its hitBox2.
                if (sharesRoute(this, GameWorld.companion) && GameWorld.boxesOverlap(this.hitBox2, GameWorld.companion.hitBox)) {
                    GameWorld.companion.takeHit(9999, 17, -1);
                    GameWorld.companion.addFlags(16);
                    GameWorld.onCompanionDown();
                }
            }
            for (int i = 0; i < GameWorld.actorCount; i++) {
                Actor2 actor = GameWorld.actors[i];
                if (actor != null && actor != this && (isMobileKind(actor.kind) || actor.kind == 19) && !isInert(actor)) {
                    actor.updateBounds(0);
                    if (!GameWorld.isEmptyBox(actor.hitBox2) && GameWorld.boxesOverlap(this.hitBox2, actor.hitBox2) && sharesRoute(this, actor)) {
                        // A kind-19 actor with params 57 and 45 is consumed instead of damaged,
                        // and it wears this actor down.
                        if (actor.kind == 19 && actor.params[0] == 57 && actor.params[1] == 45) {
                            GameWorld.playSound(29);
                            // With params[9]=100 each such hit removes 20, so five hits empty a
                            // params[8] of 100. params[10] then counts 0x20 frames down in
                            // runStateMachine.
                            params[8] -= params[9] / 5;
                            params[10] = 0x20;
                            if (params[8] <= 0) {
                                // In states 1 and 2 the removal waits for state 3 to finish,
                                // through params[5]=2. State 3 goes to step 7 at once.
                                if (state == 1 || state == 2) {
                                    params[5] = 2;
                                } else if (state == 3) {
                                    applyStep(7);
                                }
                            }
                            actor.markRemoved();
                            startAnimation(posX, posY, 2);
                        } else {
                            dispatchEntityAction(actor, 9999, 24, 0, 0, -1, false);
                            actor.addFlags(16);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when isGrounded and updateScript both return false, so a running script track
     * suspends the whole frame, timers included. Each frame it records screen-edge warnings,
     * counts timers down, advances the state, and then registers the hit box and wander target.
     */
    private void runStateMachine() {
        int dirIndex;
        int spawnX;
        int spawnY;
        int angle;
        Actor2 spawn;
        Actor2 linked;
        if (!isGrounded() && !updateScript()) {
            clearMountFlags();
            toTilePos();
            dirIndex = -1;
            switch (params[1]) {
                case 0:
                    // Each facing keeps the smallest dirIndex among actors whose screen position
                    // lies in the matching screen band. A stored 0 counts as unset, so any value
                    // replaces it. Example: facing 0 at screenY 300 gives 60, but 40 already
                    // stored stays.
                    if (screenX >= 0 && screenX <= 320) {
                        dirIndex = screenY - 240;
                        if (GameWorld.warnUp == 0 || GameWorld.warnUp > dirIndex) {
                            GameWorld.warnUp = dirIndex;
                        }
                    }
                    break;
                case 2:
                    if (screenY >= 0 && screenY <= 240) {
                        dirIndex = 0 - screenX;
                        if (GameWorld.warnRight == 0 || GameWorld.warnRight > dirIndex) {
                            GameWorld.warnRight = dirIndex;
                        }
                    }
                    break;
                case 4:
                    if (screenX >= 0 && screenX <= 320) {
                        dirIndex = 0 - screenY;
                        if (GameWorld.warnDown == 0 || GameWorld.warnDown > dirIndex) {
                            GameWorld.warnDown = dirIndex;
                        }
                    }
                    break;
                case 6:
                    if (screenY >= 0 && screenY <= 240) {
                        dirIndex = screenX - 320;
                        if (GameWorld.warnLeft == 0 || GameWorld.warnLeft > dirIndex) {
                            GameWorld.warnLeft = dirIndex;
                        }
                    }
                    break;
            }
            // One bit per facing: 0→1, 2→4, 4→16, 6→64; other facings stay -1.
            int FacingFlag = -1;
            switch (params[1]) {
                case 0:
                    FacingFlag = 1;
                    break;
                case 2:
                    FacingFlag = 4;
                    break;
                case 4:
                    FacingFlag = 16;
                    break;
                case 6:
                    FacingFlag = 64;
                    break;
            }
            // Only a positive dirIndex counts. When warnDirections is 0, or hasBits finds this bit
            // in it, the field is overwritten with this bit alone and other bits are dropped.
            // Otherwise the bit is ORed in.
            if (dirIndex > 0) {
                if (GameWorld.warnDirections == 0 || hasBits(GameWorld.warnDirections, FacingFlag)) {
                    GameWorld.warnDirections = FacingFlag;
                } else {
                    GameWorld.warnDirections |= FacingFlag;
                }
            }
            // Frame countdowns that stop at 0. State 4 loads params[4] with 32, state 11 loads
            // params[7] with 10 and strikeOverlapping loads params[10] with 0x20.
            if (params[4] > 0) {
                --params[4];
            }
            if (params[7] > 0) {
                --params[7];
            }
            if (params[10] > 0) {
                --params[10];
            }
            switch (state) {
                case 0:
                    // State 0 picks the entry step by stance: 1 goes to 10, 2 to 13, 3 to 9 and
                    // the rest to 1.
                    if (isOneStance()) {
                        posX = GameWorld.player.posX;
                        posY = GameWorld.player.posY - 12800;
                        applyStep(10);
                    } else if (isTwoStance()) {
                        applyStep(13);
                    } else if (isThreeStance()) {
                        applyStep(9);
                    } else {
                        applyStep(1);
                    }
                    // A positive params[2] names a script track, which is started once; -1
                    // prevents a restart.
                    if (params[2] > 0) {
                        effect2 = new ScriptTrack();
                        effect2.setTrack(ScriptTrack.findTrackIndex(params[2]));
                        effect2.resume();
                        params[2] = -1;
                        updateScript();
                    }
                    break;
                case 1:
                    strikeOverlapping();
                    if (sprite.isFinished()) {
                        if (!isTwoStance()) {
                            // With params[6] at 0 a kind-20 actor is created and linked through
                            // ownerId, then params[6] is set to -1. Otherwise params[6] is looked
                            // up, and a linked spawn waiting in state 9 is restarted.
                            if (params[6] == 0) {
                                // Entries 0 and 6 hold 20 and entry 7 carries this actor's facing;
                                // the rest are zero.
                                short[] spawnData = new short[10];
                                spawnData[0] = 20;
                                spawnData[1] = -1;
                                spawnData[2] = (short) GLLib.fixedToInt(0);
                                spawnData[3] = (short) GLLib.fixedToInt(0);
                                spawnData[4] = 0;
                                spawnData[8] = 0;
                                spawnData[6] = 20;
                                spawnData[5] = 0;
                                spawnData[9] = 0;
                                spawnData[7] = (short) params[1];
                                spawn = create(20, spawnData);
                                if (spawn != null) {
                                    ++activeSpawns;
                                    spawn.params[6] = ownerId;
                                    spawn.addFlags(4);
                                    params[6] = -1;
                                    spawnX = 0;
                                    spawnY = 0;
                                    // The spawn is placed ahead of this actor along its facing.
                                    // Facings 0 and 4 share the X offset and mirror the Y offset,
                                    // facings 2 and 6 mirror the X offset, and setSelected gets
                                    // true only for 0 and 4.
                                    switch (params[1]) {
                                        case 0:
                                            spawn.setSelected(true);
                                            spawnY = posY - 31488;
                                            spawnX = posX + 17664;
                                            break;
                                        case 2:
                                            spawn.setSelected(false);
                                            spawnY = posY;
                                            spawnX = posX + 35328;
                                            break;
                                        case 4:
                                            spawn.setSelected(true);
                                            spawnY = posY + 31488;
                                            spawnX = posX + 17664;
                                            break;
                                        case 6:
                                            spawn.setSelected(false);
                                            spawnY = posY;
                                            spawnX = posX - 35328;
                                            break;
                                    }
                                    spawn.posX = spawnX;
                                    spawn.posY = spawnY;
                                    // A spawn already in attack range sends this actor to state 9
                                    // after state 3, through params[5]=1, and the spawn itself
                                    // fires from step 8.
                                    if (spawn.isInAttackRange()) {
                                        params[5] = 1;
                                        spawn.applyStep(8);
                                    } else {
                                        spawn.applyStep(1);
                                    }
                                }
                            } else if ((linked = findSpawnById(params[6])) != null && linked.state == 9) {
                                linked.applyStep(1);
                            }
                        }
                        // Stance 2 skips spawning but still moves on to step 2.
                        applyStep(2);
                    }
                    break;
                case 2:
                    strikeOverlapping();
                    if (sprite.isFinished()) {
                        applyStep(3);
                    }
                    break;
                case 3:
                    strikeOverlapping();
                    if (sprite.isFinished()) {
                        if (isTwoStance()) {
                            if (params[5] == 2) {
                                markRemoved();
                                break;
                            }
                            applyStep(9);
                            break;
                        }
                        // The jump is twice the spawn offset: 2×31488=62976 on Y for facings 0 and
                        // 4, and 2×35328=70656 on X for facings 2 and 6.
                        switch (params[1]) {
                            case 0:
                                posY -= 62976;
                                break;
                            case 2:
                                posX += 70656;
                                break;
                            case 4:
                                posY += 62976;
                                break;
                            case 6:
                                posX -= 70656;
                                break;
                        }
                        // params[5]: 1 parks the actor in 9, 2 removes it and frees its
                        // activeSpawns slot. Otherwise the actor either fires from 8 after telling
                        // its linked spawn to park, or loops back to 1.
                        if (params[5] == 1) {
                            applyStep(9);
                            break;
                        }
                        if (params[5] == 2) {
                            markRemoved();
                            --activeSpawns;
                            break;
                        }
                        if (isInAttackRange()) {
                            if ((linked = findSpawnById(params[6])) != null) {
                                linked.params[5] = 1;
                            }
                            applyStep(8);
                            break;
                        }
                        applyStep(1);
                    }
                    break;
                case 4:
                    // updateBounds(2) fills attackOffset. On cell 6 a kind-7 actor is fired from
                    // it at the player with flag 512 added.
                    updateBounds(2);
                    if (getCellY() == 6) {
                        GameWorld.playSound(59);
                        angle = getDistance();
                        spawn = GameWorld.spawnActor(7, angle, attackOffset[0], attackOffset[1], getSubtype(), posX, posY, false, 0, flags | 512, GameWorld.player);
                        if (spawn != null) {
                            spawn.owner = this;
                        }
                    }
                    // After firing, a 32-frame cooldown in params[4] is waited out in state 6.
                    if (sprite.isFinished()) {
                        params[4] = 32;
                        applyStep(6);
                    }
                    break;
                case 5:
                    // Out of view resumes the cycle at 1; otherwise the actor fires again from 4.
                    if (isOutOfView()) {
                        applyStep(1);
                    } else {
                        applyStep(4);
                    }
                    break;
                case 6:
                    if (isOutOfView()) {
                        // Before resuming from out of view, an actor to the right of the player
                        // gets setSelected(false).
                        if (posX > GameWorld.player.posX) {
                            setSelected(false);
                        }
                        applyStep(1);
                    } else if (params[4] <= 0) {
                        applyStep(5);
                    }
                    break;
                case 7:
                    if (sprite.isFinished()) {
                        markRemoved();
                        // Only stance 0 frees an activeSpawns slot on removal here.
                        if (isZeroStance()) {
                            --activeSpawns;
                        }
                    }
                    break;
                case 8:
                    if (sprite.isFinished()) {
                        applyStep(4);
                    }
                    break;
                case 9:
                    // Stances 2 and 3 stay here. Others leave only when activeSpawns is 0, and the
                    // increment makes later actors checked in the same pass see a nonzero count.
                    if (!isTwoStance() && !isThreeStance() && activeSpawns == 0) {
                        ++activeSpawns;
                        applyStep(1);
                    }
                    break;
                case 10:
                    // Strikes run from cell 7 onward, and the sound plays only on cell 7.
                    if (getCellY() >= 7) {
                        if (getCellY() == 7) {
                            GameWorld.playSound(27);
                        }
                        strikeOverlapping();
                    }
                    if (sprite.isFinished()) {
                        applyStep(11);
                    }
                    break;
                case 11:
                    if (sprite.isFinished()) {
                        // Stance 3 parks in 9. Others load params[7] with 10, then are removed if
                        // params[5] is 3 or go to 12 to re-centre on the player and repeat 10.
                        if (isThreeStance()) {
                            applyStep(9);
                        } else {
                            params[7] = 10;
                            if (params[5] == 3) {
                                markRemoved();
                            } else {
                                applyStep(12);
                            }
                        }
                    }
                    break;
                case 12:
                    posX = GameWorld.player.posX;
                    posY = GameWorld.player.posY - 12800;
                    applyStep(10);
                    break;
                case 13:
                    // The child is shown above this actor and the screen shakes on every frame
                    // until the animation ends.
                    if (showChild(201, posX, posY - 15360)) {
                        syncMount();
                    }
                    GameWorld.shakeScreen(8, 8, 4);
                    if (sprite.isFinished()) {
                        applyStep(1);
                    }
                    break;
            }
            // Runs after every state, including frames on which markRemoved was called.
            updateBounds(0);
            GameWorld.registerHitBox(hitBox2);
            updateWanderTarget();
        }
    }

    /**
     * Active while the player stands inside bounds on a shared route. params[6] selects both the
     * key bit and the tryMoveCell cell, as params[6]+111. A press toggles between animations
     * params[0] and params[1] according to the current cell X. Example: params[0]=3, params[1]=4,
     * cell 3 switches to 4 and the next press switches back.
     */
    private void interactWithPlayer() {
        if (sharesRoute(this, GameWorld.player) && GameWorld.boxContains(GameWorld.player.posX, GameWorld.player.posY, this.bounds)) {
            int miniGameFlags = GameWorld.actionKey(1 << params[6]);
            tryMoveCell(params[6] + 111, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1] + GameWorld.player.velY);
            if (childActor != null) {
                childActor.addFlags(8192);
            }
            if (GameWorld.isKeyPressed(miniGameFlags)) {
                if (getCellX() == params[0]) {
                    setAnimation(params[1], -1);
                } else {
                    setAnimation(params[0], -1);
                }
                // params[7] is not cleared, so its track restarts on every press.
                if (params[7] > 0) {
                    effect2 = new ScriptTrack();
                    effect2.setTrack(ScriptTrack.findTrackIndex(params[7]));
                    effect2.resume();
                    updateScript();
                }
                // Clearing keys makes one press toggle once.
                GameWorld.clearKeys();
                GameWorld.playSound(14);
            }
        } else {
            // Leaving the area drops any mount flags set while inside.
            clearMountFlags();
        }
    }

    public static boolean isGameModeOne() {
        return attackPhase == 1;
    }

    public static void resetSuspend() {
        suspendDepth = 0;
    }

    /**
     * Suspended only while the depth is positive.
     */
    private static boolean isSuspended() {
        return suspendDepth > 0;
    }

    public static void releaseSuspend() {
        if (isSuspended() && suspendDepth < 0) {
            suspendDepth = 0;
        }
    }

    private boolean isOneStanceFlag() {
        return params[3] == 1;
    }

    private boolean isTwoStanceFlag() {
        return params[3] == 2;
    }

    private boolean isThreeStanceFlag() {
        return params[3] == 3;
    }

    /**
     * Trait bits come from params[9]; bit 1 makes updateAi hunt other mobile actors instead of the
     * player.
     */
    private boolean hasTraitBit1() {
        return hasBits(params[9], 1);
    }

    private boolean hasTraitBit2() {
        return hasBits(params[9], 2);
    }

    private boolean hasTraitBit4() {
        return hasBits(params[9], 4);
    }

    private void playIdleAnimation() {
        // Stances 0 and 1 move toward node 5 or 16, stances 2 and 3 set animation 23 or 26, and
        // other values do nothing.
        switch (params[3]) {
            case 0:
                moveTowardNode(5);
                break;
            case 1:
                moveTowardNode(16);
                break;
            case 2:
                setAnimation(23, -1);
                break;
            case 3:
                setAnimation(26, -1);
                break;
        }
    }

    /**
     * attackNearestUnit runs before the state step whenever canAttack allows, whatever the state.
     */
    private void updateAi() {
        if (canAttack()) {
            attackNearestUnit();
        }
        switch (state) {
            case 0:
                // Only stance 3 gets the effect sprite from sheet 11 before moving to state 1.
                if (!isTwoStanceFlag() && isThreeStanceFlag()) {
                    effectAnimation = ensureSprite(GameWorld.spriteSheets[11], effectAnimation, 1, -1);
                }
                changeState(1);
                break;
            case 1: {
                int detectRange;
                // Range is 112 for stances 0 and 1 and 80 for stances 2 and 3. The scan shrinks
                // the range to each hit so the nearest actor wins. Example: actors at 100 and 60
                // with range 112 end with the one at 60.
                if (hasTraitBit1()) {
                    detectRange = !isTwoStanceFlag() && !isThreeStanceFlag() ? 112 : 80;
                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        Actor2 enemy = GameWorld.actors[i];
                        if (isMobileKind(enemy.kind) && !isInert(enemy)) {
                            int distance = GameWorld.actorDistance(this, enemy);
                            if (distance < detectRange) {
                                target = enemy;
                                detectRange = distance;
                            }
                        }
                    }
                    if (target != null) {
                        changeState(2);
                    }
                } else {
                    detectRange = !isTwoStanceFlag() && !isThreeStanceFlag() ? 112 : 80;
                    // The player test uses <=, while the actor scan uses a strict <.
                    if (GameWorld.actorDistance(this, GameWorld.player) <= detectRange) {
                        target = GameWorld.player;
                        changeState(2);
                    }
                }
                break;
            }
            case 2: {
                int detectRange = 112;
                if (isTwoStanceFlag() || isThreeStanceFlag()) {
                    detectRange = 80;
                }
                // params[4] counts frames spent attacking; once it goes below 0 the actor rests in
                // state 3.
                if (--params[4] < 0) {
                    changeState(3);
                } else if (target == null || isInert(target) || target == GameWorld.player && !isBoxAtTarget(0) || target != GameWorld.player && GameWorld.actorDistance(this, target) > detectRange) {
                    changeState(1);
                } else if (params[3] != 0 && !isOneStanceFlag()) {
                    if (hasTraitBit1()) {
                        for (int i = 0; i < GameWorld.actorCount; ++i) {
                            Actor2 nearby = GameWorld.actors[i];
                            if (isMobileKind(nearby.kind) && !isInert(nearby) && GameWorld.actorDistance(this, nearby) < 80) {
                                if (isThreeStanceFlag()) {
                                    nearby.anchor = this;
                                } else if (isTwoStanceFlag()) {
                                    applyHit(nearby, 30, 22, 0, 0, -1);
                                }
                            }
                        }
                    }
                } else {
                    Actor2 enemy = target;
                    if (enemy != null) {
                        int targetX = enemy.posX;
                        int targetY = enemy.posY;
                        // A changed facing re-enters the current state through changeState so the
                        // new direction takes effect.
                        int facing = angleBetween(targetX - posX, targetY - posY);
                        if (params[2] != facing) {
                            params[2] = facing;
                            changeState(state);
                        }
                    }
                    updateBounds(2);
                    // Fires only when updateBounds(2) produced a non-empty attackOffset. The kind
                    // is 5 or 16 against the player and 4 or 13 otherwise, with stance 1 taking
                    // the first of each pair.
                    if (!GameWorld.isEmptyBox(this.attackOffset)) {
                        int angle = getDistance();
                        int projectileKind = target == GameWorld.player ? (isOneStanceFlag() ? 5 : 16) : (isOneStanceFlag() ? 4 : 13);
                        // An alarm is raised when isBoxAtTarget(3) fails for the current target.
                        if (!isBoxAtTarget(3)) {
                            GameWorld.raiseAlarm();
                        }
                        GameWorld.spawnActor(projectileKind, angle, attackOffset[0], attackOffset[1], getSubtype(), posX, posY, false, 0, flags, target);
                    }
                }
                break;
            }
            case 3:
                // params[6] is the rest countdown before looking for targets again.
                if (--params[6] < 0) {
                    changeState(1);
                }
                break;
            case 4:
                // params[8] holds a transfer target; setting it to -1 after a successful
                // transferTo stops further attempts.
                if (params[8] > 0 && transferTo(params[8], true)) {
                    params[8] = -1;
                }
                break;
        }
    }

    private void updateInteraction() {
        // Away from cell params[1] it does no interaction. It only pins a sprite whose
        // getLoopsLeft is below 0 to its last frame.
        if (params[1] != sprite.getCellX()) {
            if (sprite.getLoopsLeft() < 0) {
                sprite.seekFrame(sprite.getFrameCount() - 1);
            }
        } else {
            clearMountFlags();
            updateBounds(1);
            if (GameWorld.boxContains(GameWorld.player.posX, GameWorld.player.posY, this.hitBox)) {
                GameWorld.player.setInteraction(this, true);
                if (moveTarget == null) {
                    // The child marker's position comes from the node whose id is params[8],
                    // looked up on first contact.
                    moveTarget = findItemById(params[8]);
                }
                // Holding begins only with a fresh press, which moves params[10] off 0. Holding
                // the key while params[10] is 0 drains instead.
                if (params[10] == 0 && GameWorld.isKeyPressed(16416)) {
                    params[10] += GLLib.frameTime;
                }
                // Without the key, params[10] drains by frameTime and is clamped at 0, while the
                // child marker stays shown.
                if (!GameWorld.isKeyHeld(16416) || params[10] <= 0) {
                    params[10] -= GLLib.frameTime;
                    if (params[10] < 0) {
                        params[10] = 0;
                    }
                    if (showChild(152, moveTarget.x, moveTarget.y)) {
                        syncMount();
                        if (childActor != null) {
                            childActor.addFlags(8192);
                        }
                    }
                } else {
                    params[10] += GLLib.frameTime;
                    if (showChild(152, moveTarget.x, moveTarget.y)) {
                        syncMount();
                    }
                    // The threshold is params[11] when positive, else 10000. Example:
                    // params[11]=3000 with frameTime 50 needs 60 held frames.
                    int counter = 10000;
                    if (params[11] > 0) {
                        counter = params[11];
                    }
                    // On completion params[10] is pinned at 10000, sequence params[2] plays once
                    // and the interaction is released. The actor then transfers to params[7], and
                    // params[9]==1 counts the switch.
                    if (params[10] >= counter) {
                        params[10] = 10000;
                        sprite.startSequence(params[2], 1);
                        clearMountFlags();
                        GameWorld.player.setInteraction(this, false);
                        GameWorld.clearKeys();
                        transferTo(params[7], false);
                        if (params[9] == 1) {
                            ++GameWorld.switchesActivated;
                        }
                        GameWorld.playSound(14);
                    }
                }
            } else if (GameWorld.player.interactTarget == this) {
                params[10] = 0;
                GameWorld.player.setInteraction(this, false);
            }
        }
    }
}
