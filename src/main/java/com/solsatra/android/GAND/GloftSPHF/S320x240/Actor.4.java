/*
 * Resolves hits on actors and advances short-lived effect actors frame by frame. processAction
 * subtracts damage from params[2] (and params[3] for channels 4 and 5), picks a hurt or death
 * action through performAction, and may spawn a hit-effect actor (ids 81–84) or a drop actor (ids
 * 342–345). updateState dispatches on params[0] and then on the cell index or params[1]; its
 * params[1] case moves those same ids along the curve stored in params[4..9] and swaps them to
 * follow-up ids. The static activeEffectCount is shared by every Actor: processAction raises it
 * per drop, and updateState lowers it when a settled drop is removed.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

/**
 * Per-actor fields mostly mirror the sprite and script state; params is read and written by index,
 * and the same slot changes role by actor type (params[2] is hit points in processAction but a
 * step counter for effect actors in updateState).
 */
class Actor {
    /**
     * Shared by all actors; caps live drop actors at two, is incremented in processAction and
     * decremented, clamped at zero, in updateState when a drop with id 346–351 is removed.
     */
    static int activeEffectCount;

    /**
     * Set to 1 while a type-31 actor runs cells 8, 9 and 10, and reset to 0 when cell 11 finishes.
     */
    private static int attackPhase;

    int state;
    int posX;
    int posY;
    int velX;
    int velY;
    int kind;
    int screenX;
    int screenY;
    int[] params;
    int[] hitBox;
    int[] hitBox2;
    int[] attackOffset;
    int cooldown2;
    Sprite sprite;
    ScriptTrack effect2;
    Actor anchor;
    Actor linked;
    /**
     * Four ints tested with GameWorld.intersects against the view rectangle and hit boxes.
     */
    int[] bounds = new int[4];

    /**
     * While this stays -1, a type-41/43 actor that the player is not linked to is frozen and
     * removed in updateState.
     */
    private int assignedSlot = -1;

    /**
     * Applies one hit of power to this actor; charges picks the damage channel (-1 plain, 0
     * doubled, 1–3 with a status roll, 4–5 armor), action picks the reaction and death animation,
     * and knockback is only passed on to GameWorld.onActorKilled.
     */
    private void processAction(int power, int action, int charges, boolean knockback) {
        if (isInteractable()) {
            // On stage type 14, an actor that has a path loses its effect2 track as soon as it is
            // hit.
            if (GameWorld.getStageType(GameWorld.currentStage) == 14 && hasPath()) {
                effect2 = null;
            }
            // Action 12 ignores the given power and uses the player's pending damage; with none
            // pending the hit is dropped entirely.
            if (action == 12) {
                checkAutoAction();
                power = PlayerUnit.getPendingDamage();
                if (power <= 0) {
                    return;
                }
            }
            boolean b = false;
            // In mode four or five every nonzero channel collapses to plain damage, so only
            // channel 0 keeps its doubling and bonus points.
            if ((isModeFourReady() || isModeFiveReady()) && charges != 0) {
                charges = -1;
            }
            if (charges != -1) {
                int targetState = 0;
                // Armor channels drain params[3] and params[2] by the same amount; once params[3]
                // reaches zero or less the hit becomes an armor break (target state 48, action
                // 28).
                if (charges == 4 || charges == 5) {
                    int[] array = params;
                    array[3] -= power;
                    array = params;
                    array[2] -= power;
                    if (params[3] <= 0) {
                        charges = 4;
                        targetState = 48;
                        saveAnimIndex();
                        GameWorld.onArmorBroken();
                        performAction(28);
                    }
                } else if (charges == 0) {
                    // Channel 0 deals double power; for example power 10 takes 20 from params[2],
                    // or scores 40/5 = 8 points in mode four (16 with item 5).
                    int n = power << 1;
                    if (isModeFourReady()) {
                        // Integer division can give 0 for tiny hits (power 1: 4/5 = 0), so the
                        // bonus is raised to at least 1.
                        int bonus = (n << 1) / 5;
                        if (bonus <= 0) {
                            bonus = 1;
                        }
                        GameWorld.addPoints(GameWorld.player.hasItem5() ? bonus << 1 : bonus);
                    } else if (params[2] - n <= 0) {
                        charges = 0;
                        targetState = 1;
                        GameWorld.onHeavyHit();
                    }
                    int[] array2 = params;
                    array2[2] -= n;
                } else if (charges == 3 || charges == 1 || charges == 2) {
                    int[] array3 = params;
                    array3[2] -= power;
                    if (GameWorld.randomRange(0, 100) < 25) {
                        if (GameWorld.randomRange(0, 100) < 50) {
                            targetState = 2;
                            charges = 1;
                        } else {
                            targetState = 4;
                            charges = 2;
                        }
                    }
                }
                // The target state is used as a bit mask: it is applied only when
                // hasBitAt(charges, params[16]) holds, its bits are then cleared from params[16],
                // and b requests the hit effect below.
                if (targetState != 0 && hasBitAt(charges, params[16])) {
                    params[16] = ~targetState & params[16];
                    b = true;
                }
                // A fatal action-20 hit may turn into channel 0, which changes the effect id to 81
                // and the death choice inside hasBlockingFlags.
                if (action == 20 && params[2] <= 0 && GameWorld.randomRange(0, 100) < 50) {
                    charges = 0;
                }
            } else {
                // Plain damage in mode four scores a fifth of power as points, again at least 1.
                if (isModeFourReady()) {
                    int bonus = power / 5;
                    GameWorld.addPoints(bonus <= 0 ? 1 : bonus);
                }
                int[] array4 = params;
                array4[2] -= power;
            }
            // In mode four the new damage level can spawn a cell from params[15]; otherwise
            // params[17] is reset to -1.
            if (isModeFourReady()) {
                if (params[15] >= 0) {
                    int updateDamageLevel = updateDamageLevel();
                    if (updateDamageLevel != -1) {
                        spawnFromCell(params[15], updateDamageLevel);
                    }
                }
            } else {
                params[17] = -1;
            }
            boolean b2 = false;
            // Survivor branch: params[14] is set to 32, and actions 17, 1, 22, 23 and 4 only
            // trigger a hurt reaction about 5% of the time, so rapid hits do not keep interrupting
            // the actor.
            if (params[2] > 0) {
                params[14] = 32;
                boolean b3 = true;
                if (action == 17 || action == 1 || action == 22 || action == 23 || action == 4) {
                    b3 = (GameWorld.randomRange(0, 100) < 5);
                }
                // No hurt reaction starts while the actor is already in one of the listed states,
                // in modes three to five, or has flag 536870912; the choice is then action 28 when
                // blocking flags are set, 10 for channel 0, 11 for action 19, else 9.
                if (state != 6 && state != 49 && state != 9 && state != 28 && state != 10 && state != 11 && state != 41 && state != 42 && state != 40 && state != 68 && !isModeThreeReady() && !isModeFiveReady() && !isModeFourReady() && !hasFlag(536870912) && b3) {
                    if (hasBlockingFlags()) {
                        performAction(28);
                    } else if (charges == 0) {
                        performAction(10);
                    } else if (action == 19) {
                        performAction(11);
                    } else {
                        performAction(9);
                    }
                    if (isBoxAtTarget(3) && (action == 23 || action == 4) && GLLib.frameCounter % 16 == 0) {
                        GameWorld.playSound(16);
                    }
                }
                // Actions 23 and 4 play sound 16 only on frames where frameCounter is a multiple
                // of 16, which limits it to one play per 16 frames.
                if (action == 23 || action == 4) {
                    if (GLLib.frameCounter % 16 == 0) {
                        GameWorld.playSound(16);
                    }
                }
            }
            else {
                // Death branch: the kill is reported first, then one death action is picked in
                // order of blocking flags, modes four and five, the action type and finally random
                // rolls.
                GameWorld.onActorKilled(this, knockback);
                if (hasBlockingFlags()) {
                    if (action == 18 || (charges == 0 && GameWorld.randomRange(0, 100) < 50)) {
                        performAction(36);
                        // Actions 36 and 16 clear b, so these deaths never spawn the hit effect
                        // even when a status was applied.
                        b = false;
                    }
                    else if (action == 1) {
                        performAction(34);
                    }
                    else if (action == 25) {
                        performAction(32);
                    }
                    else {
                        performAction(31);
                    }
                }
                else if (isModeFiveReady() || isModeFourReady()) {
                    // Deaths in mode four or five, and by actions 2 or 3, set b2 to roll for a
                    // drop.
                    performAction(53);
                    b2 = true;
                }
                else if (action == 1) {
                    if (GameWorld.randomRange(0, 100) < 50) {
                        performAction(13);
                    }
                    else {
                        performAction(14);
                    }
                }
                else if (action == 2 || action == 3) {
                    performAction(55);
                    b2 = true;
                }
                else if (action == 19) {
                    if (GameWorld.randomRange(0, 100) < 50) {
                        performAction(57);
                    }
                    else {
                        performAction(58);
                    }
                }
                else if (action == 4 || (action == 20 && GameWorld.randomRange(0, 100) < 50)) {
                    performAction(62);
                }
                else if (action == 25) {
                    performAction(66);
                }
                else if (state == 5 && GameWorld.randomRange(0, 100) < 50) {
                    performAction(12);
                }
                else if (charges == 0 && action != 20 && GameWorld.randomRange(0, 100) < 50) {
                    performAction(16);
                    b = false;
                }
                else {
                    performAction(15);
                }
                if (isBoxAtTarget(3)) {
                    GameWorld.playSound(30);
                }
            }
            // hit effect flying along a curve from the hit point
            if (b && charges != -1) {
                // b is set only after a target state was picked, which leaves charges at 0, 1, 2
                // or 4, so one of the four effect ids is always chosen here.
                int n2 = -1;
                switch (charges) {
                    case 0: {
                        n2 = 81;
                        break;
                    }
                    case 1: {
                        n2 = 83;
                        break;
                    }
                    case 2: {
                        n2 = 82;
                        break;
                    }
                    case 4:
                    case 5: {
                        n2 = 84;
                        break;
                    }
                }
                int n3 = posX;
                int n4 = posY;
                // When the frame has cells, the effect starts at the per-channel offset from
                // lookupPair, converted with GLLib.toFixed, rather than at the actor's origin.
                if (buildFrameCells(true) != null) {
                    final int[] element = lookupPair(charges);
                    n3 += GLLib.toFixed(element[0]);
                    n4 += GLLib.toFixed(element[1]);
                }
                final Actor q = GameWorld.spawnActor(n3, n4, 1, n2);
                q.forceAnimation(n2, -1);
                // One above the source's cooldown2, so hasHigherPriority ranks the effect ahead of
                // the actor it came from.
                q.cooldown2 = cooldown2 + 1;
                q.addFlags(6144);
                // End point is the actor position plus a small random offset from randomExcluding,
                // shifted left by 12 to match the position scale.
                final int n5 = posX + (GameWorld.randomExcluding(-2, 2, 0) << 12);
                final int n6 = posY + (GameWorld.randomExcluding(-1, 1, 0) << 12);
                // Control point sits midway in x and 10200 below the smaller of the start and end
                // y, so the effect travels on an arc; for start y 40960 and end y 45056 it is
                // 30760.
                final int n7 = n3 + n5 >> 1;
                final int n9 = (n4 <= n6) ? n4 : n6;
                // params[2] is the step counter that updateState raises to 12 along the curve
                // through params[4..9] (start, control, end).
                q.params[2] = 0;
                q.params[4] = n3;
                q.params[5] = n4;
                q.params[6] = n7;
                q.params[7] = n9 - 10200;
                q.params[8] = n5;
                q.params[9] = n6;
            }
            // drop, at most two on screen at once
            if (b2 && GameWorld.randomRange(0, 100) < 100) {
                // The rolled value maps 0 to 342, 1 to 344, 2 to 343, and 4 or 5 to 345.
                int n10 = GameWorld.randomExcluding(0, 5, 3);
                // Counted only when a drop is really spawned, matching the decrement when the
                // settled drop is removed.
                if (n10 != -1 && Actor.activeEffectCount < 2) {
                    ++Actor.activeEffectCount;
                    int n11 = -1;
                    switch (n10) {
                        case 4:
                        case 5: {
                            n11 = 345;
                            break;
                        }
                        case 0: {
                            n11 = 342;
                            break;
                        }
                        case 2: {
                            n11 = 343;
                            break;
                        }
                        case 1: {
                            n11 = 344;
                            break;
                        }
                    }
                    final Actor q2 = GameWorld.spawnActor(posX, posY, 1, n11);
                    q2.forceAnimation(n11, -1);
                    // cooldown2 100 ranks the drop above ordinary actors in hasHigherPriority;
                    // params[3] starts at 100 and grows by 10 per flight step in updateState.
                    q2.cooldown2 = 100;
                    q2.params[3] = 100;
                    q2.addFlags(2052);
                    q2.params[2] = 0;
                    q2.params[4] = posX;
                    q2.params[5] = posY;
                    // Target is a random screen point (x 80–240, y 60–180) turned into world
                    // coordinates, so drops land somewhere in view.
                    q2.params[8] = GameWorld.screenToWorldX(GameWorld.randomRange(80, 240));
                    q2.params[9] = GameWorld.screenToWorldY(GameWorld.randomRange(60, 180));
                }
            }
            // Action 1 refreshes side probes in mode 3, action 23 in mode 2, all others in mode 0.
            if (action == 1) {
                refreshSideProbes(3);
            }
            else if (action == 23) {
                refreshSideProbes(2);
            }
            else {
                refreshSideProbes(0);
            }
        }
    }

    /**
     * A null target is ignored; otherwise the aim angle is updated toward the target's current
     * position.
     */
    private void followTarget(final Actor actor) {
        if (actor != null) {
            updateAimAngle(actor.posX, actor.posY);
        }
    }

    /**
     * Orders by cooldown2 first, then by GameWorld.getSortKey, then by posX; returns false when
     * all three are equal, so it is a strict ordering that never ranks an actor above itself.
     */
    private static boolean hasHigherPriority(final Actor actor, final Actor actor2) {
        return actor.cooldown2 > actor2.cooldown2 || (actor.cooldown2 == actor2.cooldown2 && GameWorld.getSortKey(actor) > GameWorld.getSortKey(actor2)) || (actor.cooldown2 == actor2.cooldown2 && GameWorld.getSortKey(actor) == GameWorld.getSortKey(actor2) && actor.posX > actor2.posX);
    }

    /**
     * True for type-31 actors in cells 9 to 11, the cells in updateState that hold attackPhase at
     * 1.
     */
    private boolean isWorking() {
        return this.params[0] == 31 && (this.getCellX() == 9 || this.getCellX() == 10 || this.getCellX() == 11);
    }

    /**
     * Runs one frame for an effect-type actor, choosing by params[0] and then by cell index or
     * params[1]; except for type 9, which returns early, any actor whose sprite is missing or
     * finished is removed at the end. n carries the follow-up animation id.
     */
    private void updateState() {
        int n = 0;
        switch (params[0]) {
            case 31: {
                // Cells 0–3 apply an area effect once per frame: cell 0 and 1 take damage from
                // stats 25 and 26 through getBonusPrice, cell 2 uses 700, and cell 3 uses 50 with
                // a different area mode and the last flag false.
                clearMountFlags();
                switch (getCellX()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        int dS = 700;
                        int n2 = 1;
                        int n4 = 2;
                        if (getCellX() == 0) {
                            dS = GameWorld.getStatValue(25);
                            dS = GameWorld.player.getBonusPrice(dS);
                        }
                        else if (getCellX() == 1) {
                            dS = GameWorld.getStatValue(26);
                            dS = GameWorld.player.getBonusPrice(dS);
                        }
                        else if (getCellX() == 3) {
                            dS = 50;
                            n4 = 3;
                            n2 = 0;
                        }
                        applyAreaEffect2(dS, n4, 7, n2 != 0);
                        break;
                    }
                    // Cell 5 moves, switches to animation 6 when a mobile, active enemy on the
                    // same route comes within 48, and is collected by the player within 32 when
                    // gold is under the stat-25 limit.
                    case 5: {
                        updateMovement2();
                        for (int i = 0; i < GameWorld.enemyCount; ++i) {
                            final Actor actor = GameWorld.enemies[i];
                            if (isMobileKind(actor.kind) && !isInert(actor) && sharesRoute(actor, this) && GameWorld.actorDistance(this, actor) <= 48) {
                                setAnimation(6, 1);
                            }
                        }
                        final int dT = GameWorld.getStatLimit(25);
                        if (sharesRoute(this, GameWorld.player) && GameWorld.player.getGold() < dT && GameWorld.actorDistance(this, GameWorld.player) <= 32) {
                            tryMoveCell(111, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1] + GameWorld.player.velY);
                            // A successful collect gives one gold, takes one soul, and removes
                            // this actor in the same frame.
                            if (GameWorld.tryCollect(1)) {
                                GameWorld.onCollect();
                                GameWorld.player.addGold(1);
                                GameWorld.player.addSouls(-1);
                                markRemoved();
                            }
                            break;
                        }
                        break;
                    }
                    // Cells 6 and 7 play out in order; cell 7 starts the closing animation 0 at
                    // this position before removal.
                    case 6: {
                        updateMovement2();
                        if (sprite.isFinished()) {
                            setAnimation(7, 1);
                            cooldown2 += 2;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        updateMovement2();
                        if (sprite.isFinished()) {
                            startAnimation(posX, posY, 0);
                            markRemoved();
                            break;
                        }
                        break;
                    }
                    // Cell 8 flies along the stored curve in 8 steps; the parameter is params[2] *
                    // fixedOne / 8, so step 4 is the midpoint and step 8 the end.
                    case 8: {
                        final int[] array = params;
                        final int n5 = 2;
                        ++array[n5];
                        if (params[2] <= 8) {
                            // The curve is evaluated in screen coordinates, the result is read
                            // from GLLib.bezierX and bezierY, and fromTilePos brings it back to
                            // the actor's position.
                            GLLib.quadBezier(GameWorld.worldToScreenX(params[4]), GameWorld.worldToScreenY(params[5]), GameWorld.worldToScreenX(params[6]), GameWorld.worldToScreenY(params[7]), GameWorld.worldToScreenX(params[8]), GameWorld.worldToScreenY(params[9]), params[2] * GLLib.fixedOne / 8);
                            screenX = GLLib.bezierX;
                            screenY = GLLib.bezierY;
                            this.fromTilePos();
                            break;
                        }
                        // After landing, tile code 12 raises the actor's rank to 70 and sets flag
                        // 512 instead of only lowering cooldown2 by one.
                        this.setAnimation(9, 1);
                        --this.cooldown2;
                        if (this.getTileCode() == 12) {
                            this.addFlags(512);
                            this.cooldown2 = 70;
                        }
                        attackPhase = 1;
                        break;
                    }
                    // Cells 9, 10 and 11 chain on animation end; cell 9 plays sound 14 as it hands
                    // over to 10.
                    case 9: {
                        updateMovement2();
                        if (sprite.isFinished()) {
                            setAnimation(10, 1);
                            attackPhase = 1;
                            GameWorld.playSound(14);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        updateMovement2();
                        if (sprite.isFinished()) {
                            setAnimation(11, 1);
                            attackPhase = 1;
                            break;
                        }
                        break;
                    }
                    case 11: {
                        updateMovement2();
                        if (sprite.isFinished()) {
                            startAnimation(posX, posY, 1);
                            markRemoved();
                            attackPhase = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Type 9 is a timed hold on the player: sequence 16 then 21 follow a frozen player one
            // unit below, and sequence 37 then 38 wait out a countdown; every path returns before
            // the common removal check.
            case 9: {
                if (sprite.getSequenceId() == 16) {
                    if (GameWorld.player.isFrozen()) {
                        this.posX = GameWorld.player.posX + GameWorld.player.velX;
                        this.posY = GameWorld.player.posY + GameWorld.player.velY + 1;
                    }
                    if (sprite.isFinished()) {
                        // Sequence 21 holds for 18 frames: params[2] is tested before the
                        // decrement, so 16 counts down through 0 and removal happens when the
                        // value tested is -1.
                        sprite.startSequence(21, -1);
                        params[2] = 16;
                    }
                    return;
                }
                if (sprite.getSequenceId() == 21) {
                    if (GameWorld.player.isFrozen()) {
                        this.posX = GameWorld.player.posX + GameWorld.player.velX;
                        this.posY = GameWorld.player.posY + GameWorld.player.velY + 1;
                    }
                    else {
                        // Sequence 21 ends at once when the player is no longer frozen; the
                        // countdown can still unfreeze the player on the same frame.
                        markRemoved();
                    }
                    if (params[2]-- < 0) {
                        markRemoved();
                        GameWorld.player.setFrozen2(false);
                    }
                    return;
                }
                if (sprite.getSequenceId() == 37) {
                    if (sprite.isFinished()) {
                        sprite.startSequence(38, -1);
                        // Same post-decrement timing as above, so sequence 38 lasts 50 frames
                        // before the actor is removed.
                        params[2] = 48;
                    }
                    return;
                }
                if (sprite.getSequenceId() == 38) {
                    if (params[2]-- < 0) {
                        markRemoved();
                        if (GameWorld.player.anchor == this) {
                            GameWorld.player.anchor = null;
                        }
                    }
                    return;
                }
                // Other sequences end when finished or when bounds leave the view rectangle; the
                // player's anchor is cleared only if it points to this actor.
                if (sprite.isFinished() || !GameWorld.intersects(bounds, GameWorld.viewRect)) {
                    markRemoved();
                    if (GameWorld.player.anchor == this) {
                        GameWorld.player.anchor = null;
                    }
                    return;
                }
                return;
            }
            case 11: {
                if (getCellX() == 0) {
                    applyAreaEffect(0, 12, 6);
                }
                break;
            }
            // Cell 67 plays sound 17 on frame 12 and hits the player for 250 each frame their
            // boxes overlap.
            case 16: {
                if (getCellX() == 67) {
                    if (getCellY() == 12) {
                        GameWorld.playSound(17);
                    }
                    updateBounds(0);
                    if (GameWorld.intersects(hitBox2, GameWorld.player.hitBox)) {
                        applyHit(GameWorld.player, 250, 17, 0, 0, -1);
                    }
                }
                break;
            }
            // Cells 0 and 3 deal an area hit; cell 0 scales with the player's base power, and a
            // boosted player with bit 4 in params[11] adds boostPercent, e.g. 350 at 20% becomes
            // 350 * 120 / 100 = 420.
            case 25: {
                switch (getCellX()) {
                    case 0:
                    case 3: {
                        int damage = 350;
                        if (getCellX() == 0) {
                            int basePower = GameWorld.player.getBasePower();
                            damage = GameWorld.player.getBonusPrice(basePower);
                        }
                        applyAreaEffect(PlayerUnit.isBoosted() && hasBits(params[11], 4) ? damage * (PlayerUnit.boostPercent + 100) / 100 : damage, 2, params[11]);
                        break;
                    }
                }
                break;
            }
            // Type 1 covers hit effects and drops spawned by processAction, keyed by params[1].
            case 1: {
                switch (params[1]) {
                    case 81:
                    case 82:
                    case 83:
                    case 84: {
                        final int[] array2 = params;
                        final int n6 = 2;
                        ++array2[n6];
                        // Hit effects use 12 curve steps (t = params[2] * fixedOne / 12), then
                        // switch to their follow-up id: 81 to 85, 82 to 87, 83 to 86, 84 to 88.
                        if (params[2] <= 12) {
                            GLLib.quadBezier(GameWorld.worldToScreenX(params[4]), GameWorld.worldToScreenY(params[5]), GameWorld.worldToScreenX(params[6]), GameWorld.worldToScreenY(params[7]), GameWorld.worldToScreenX(params[8]), GameWorld.worldToScreenY(params[9]), params[2] * GLLib.fixedOne / 12);
                            screenX = GLLib.bezierX;
                            screenY = GLLib.bezierY;
                            this.fromTilePos();
                            break;
                        }
                        final int[] params2 = this.params;
                        final int n7 = 1;
                        switch (params[1]) {
                            case 81: {
                                n = 85;
                                break;
                            }
                            case 82: {
                                n = 87;
                                break;
                            }
                            case 83: {
                                n = 86;
                                break;
                            }
                            case 84: {
                                n = 88;
                                break;
                            }
                            default: {
                                n = -1;
                                break;
                            }
                        }
                        params2[n7] = n;
                        setAnimation(this.params[1], -1);
                        // The follow-up drops two ranks and uses params[2] as a 20-frame
                        // countdown.
                        this.cooldown2 -= 2;
                        this.params[2] = 20;
                        break;
                    }
                    case 85:
                    case 86:
                    case 87:
                    case 88: {
                        final int[] array3 = params;
                        final int n8 = 2;
                        --array3[n8];
                        if (params[2] <= 0) {
                            markRemoved();
                            break;
                        }
                        break;
                    }
                    case 342:
                    case 343:
                    case 344:
                    case 345: {
                        final int[] array4 = params;
                        final int n9 = 2;
                        ++array4[n9];
                        // During 12 flight steps the drop moves straight to params[8], params[9]
                        // at a twelfth of the start-to-target distance per step while params[3]
                        // grows by 10, ending at 220.
                        if (params[2] <= 12) {
                            final int[] array5 = params;
                            final int n10 = 3;
                            array5[n10] += 10;
                            stepTowards(params[8], params[9], GLLib.toFixed(GameWorld.distance(params[4], params[5], params[8], params[9]) / 12));
                            break;
                        }
                        final int[] params3 = this.params;
                        final int n11 = 1;
                        switch (params[1]) {
                            case 342: {
                                // On landing each drop picks one of two settled variants at
                                // random, starts a 24-frame countdown and shakes the screen.
                                n = GameWorld.randomRange(346, 347);
                                break;
                            }
                            case 343:
                            case 344: {
                                n = GameWorld.randomRange(348, 349);
                                break;
                            }
                            case 345: {
                                n = GameWorld.randomRange(350, 351);
                                break;
                            }
                            default: {
                                n = -1;
                                break;
                            }
                        }
                        params3[n11] = n;
                        setAnimation(params[1], -1);
                        params[2] = 24;
                        GameWorld.shakeScreen(2, 4, 16);
                        break;
                    }
                    case 346:
                    case 347:
                    case 348:
                    case 349:
                    case 350:
                    case 351: {
                        final int[] array6 = params;
                        final int n12 = 2;
                        --array6[n12];
                        // Once fewer than 16 frames are left, screenY closes the gap to 360 by gap
                        // / frames left; e.g. screenY 200 with 15 left moves to 210, and with 1
                        // left it reaches 360.
                        if (params[2] < 16) {
                            if (params[2] <= 0) {
                                markRemoved();
                                --Actor.activeEffectCount;
                                if (Actor.activeEffectCount < 0) {
                                    Actor.activeEffectCount = 0;
                                }
                            }
                            else {
                                this.toTilePos();
                                screenY = (360 - screenY) / params[2] + screenY;
                                this.fromTilePos();
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 41:
            case 43: {
                // The two tests together skip every cell outside 0 to 44.
                if ((getCellX() < 0 || getCellX() > 14) && (getCellX() < 15 || getCellX() > 44)) {
                    break;
                }
                updateBounds(0);
                updateBounds(1);
                updateBounds(2);
                // Hits are tested only when all three boxes are non-empty, so frames without an
                // attack box do nothing.
                if (!GameWorld.isEmptyRect(hitBox2) && !GameWorld.isEmptyRect(hitBox) && !GameWorld.isEmptyRect(attackOffset)) {
                    for (int j = 0; j < GameWorld.actorCount; ++j) {
                        final Actor actor2 = GameWorld.actors[j];
                        // Actors outside the listed target kinds, inert ones, or ones with a clear
                        // path from this actor are not hit; a kind-6 actor in state 1 that
                        // overlaps a box or is within 96 is alerted instead.
                        if ((!isMobileKind(actor2.kind) && (actor2.kind != 12 || !actor2.canAttack()) && (actor2.kind != 39 || !actor2.canAttackNow()) && (actor2.kind != 19 || actor2.params[0] != 12 || (actor2.getCellX() != 2 && actor2.getCellX() != 12)) && actor2.kind != 11) || isInert(actor2) || isPathClear(this, actor2, 0)) {
                            if (actor2.kind == 6 && actor2.state == 1 && (GameWorld.intersects(hitBox2, actor2.bounds) || GameWorld.intersects(hitBox, actor2.bounds) || GameWorld.intersects(attackOffset, actor2.bounds) || GameWorld.actorDistance(this, actor2) <= 96)) {
                                actor2.notifyNearbyUnits();
                            }
                        }
                        else {
                            actor2.updateBounds(0);
                            if (GameWorld.intersects(hitBox2, actor2.hitBox2) || GameWorld.intersects(hitBox, actor2.hitBox2) || GameWorld.intersects(attackOffset, actor2.hitBox2)) {
                                // Targets get actionCost(0) as damage with action 1 and the offset
                                // from this actor to them as direction.
                                applyHit(actor2, actionCost(0), 1, actor2.posX - posX, actor2.posY - posY, -1);
                            }
                        }
                    }
                }
                // Without a player link or slot, the current animation is restarted at its saved
                // frame so it is held when the actor is removed.
                if (GameWorld.player.linked != this && assignedSlot == -1) {
                    final int cellY = this.getCellY();
                    this.forceAnimation(getCellX(), 1);
                    sprite.seekFrame(cellY);
                    this.markRemoved();
                    break;
                }
                // A linked actor is released and removed as soon as the player leaves states 37,
                // 39, 40 and 41.
                if (GameWorld.player.linked == this && GameWorld.player.state != 39 && GameWorld.player.state != 40 && GameWorld.player.state != 41 && GameWorld.player.state != 37) {
                    GameWorld.player.linked = null;
                    final int cellY2 = this.getCellY();
                    this.forceAnimation(getCellX(), 1);
                    sprite.seekFrame(cellY2);
                    this.markRemoved();
                    break;
                }
                break;
            }
        }
        if (sprite == null || sprite.isFinished()) {
            // Cells 0 and 1 of type 31 take one soul from the player when they end.
            if (params[0] == 31 && (getCellX() == 0 || getCellX() == 1)) {
                GameWorld.player.addSouls(-1);
            }
            markRemoved();
        }
    }

    /**
     * With neither screen nor camera locked this is always true; otherwise testFlag decides from
     * the actor's position.
     */
    private boolean isOnScreen() {
        return !GameWorld.isScreenLocked() && !GameWorld.isCameraLocked() ? true : testFlag(this.posX, this.posY);
    }

    /**
     * Ready once the countdown in params[20] is zero or below.
     */
    private boolean isCooldownReady2() {
        return this.params[20] <= 0;
    }

    private boolean isStructure() {
        // True for exactly nine state values.
        return this.state == 7 || this.state == 15 || this.state == 8 || this.state == 14 || this.state == 20 || this.state == 27 || this.state == 21 || this.state == 26 || this.state == 13;
    }

    private int getHeightOffset() {
        // Phase zero is checked first, so it wins (128) over phase two (176); any other phase
        // gives 0.
        return isPhaseZero() ? 128 : (isPhaseTwo() ? 176 : 0);
    }
}
